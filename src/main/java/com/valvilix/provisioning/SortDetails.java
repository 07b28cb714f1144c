/*
 * Pairs a priority with an index and sorts a list of such pairs in place by ascending priority;
 * Collections.sort is stable, so entries with equal priority keep their original list order.
 */
package com.valvilix.provisioning;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortDetails {
    int prio,index;

    public SortDetails(int prio, int index) {
        this.prio = prio;
        this.index = index;
    }


    public static void sortArray(List<SortDetails> sortDetails) {
        Collections.sort(sortDetails, new Comparator<SortDetails>() {
            @Override
            public int compare(SortDetails lhs, SortDetails rhs) {
                return lhs.prio < rhs.prio ? -1 : (lhs.prio > rhs.prio) ? 1 : 0;
            }
        });
    }

}

// Stand-in for the support library's ActionMode (not served by a registry): wraps the framework action mode.
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuItem;

public class ActionMode {
    public android.view.ActionMode frameworkMode;

    public void finish() {
        frameworkMode.finish();
    }

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }
}

package com.valvilix.prodialer;

import org.pjsip.pjsua2.Buddy;

/**
 * Forwards presence changes to the observer; MainActivity ignores them.
 */
class MyBuddy extends Buddy {

    @Override
    public void onBuddyState() {
        MainActivity.observer.notifyBuddyState(this);
    }
}

/*
 * Callback contract for registration results with status, reason and expiry, incoming calls,
 * call-state changes and buddy-state changes.
 */
package com.valvilix.prodialer;

import org.pjsip.pjsua2.pjsip_status_code;

interface MyAppObserver {
    void notifyRegState(pjsip_status_code code, String reason, int expiration);
    void notifyIncomingCall(MyCall call);
    void notifyCallState(MyCall call);
    void notifyBuddyState(MyBuddy buddy);
}

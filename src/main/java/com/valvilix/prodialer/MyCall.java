package com.valvilix.prodialer;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.OnCallStateParam;

/**
 * Forwards every state change to the observer, which shows it on the call screen.
 */
class MyCall extends Call {

    /**
     * callId is -1 for a new outgoing call, or the pjsua id of an incoming one.
     */
    MyCall(Account account, int callId) {
        super(account, callId);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        MainActivity.observer.notifyCallState(this);
    }
}

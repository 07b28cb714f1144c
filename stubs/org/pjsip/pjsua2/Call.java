// Plain stand-in for the native PJSIP stack (pjsua2): only the members this project calls.
// makeCall, answer and hangup move the call to CALLING, CONFIRMED and DISCONNECTED through onCallState; a call made
// with an id of 0 or more is an incoming one. Remote answers and ends are the network's: runs and tests set the state
// on getInfo() and call onCallState.
package org.pjsip.pjsua2;

public class Call {
    private final CallInfo info = new CallInfo();

    public Call(Account account, int callId) {
        if (callId >= 0)
            info.setState(pjsip_inv_state.PJSIP_INV_STATE_INCOMING);
    }

    public CallInfo getInfo() {
        return info;
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        info.setRemoteUri(dstUri);
        changeState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }

    /**
     * Confirms whatever status prm asks for, unlike pjsua2.
     */
    public void answer(CallOpParam prm) {
        changeState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
    }

    public void hangup(CallOpParam prm) {
        changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    private void changeState(pjsip_inv_state state) {
        info.setState(state);
        onCallState(new OnCallStateParam());
    }

    public void onCallState(OnCallStateParam prm) {
    }
}

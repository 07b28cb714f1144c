// Plain stand-in for the native PJSIP stack (pjsua2): only the members this project calls.
// Registration answers 200 "OK" when a user and a password are set, else 401 "Unauthorized", through onRegState.
// Incoming calls are the network's: runs and tests call onIncomingCall. isValid() is true from create() until delete().
package org.pjsip.pjsua2;

public class Account {
    private boolean valid;

    public void create(AccountConfig config) {
        valid = true;
        boolean credentials = false;
        for (AuthCredInfo cred : config.getSipConfig().getAuthCreds())
            credentials = !cred.getUsername().isEmpty() && !cred.getData().isEmpty();
        // Answers at once, unlike pjsua2, which waits for the registrar.
        OnRegStateParam prm = new OnRegStateParam();
        prm.code = credentials ? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
        prm.reason = credentials ? "OK" : "Unauthorized";
        prm.expiration = credentials ? 300 : 0;
        onRegState(prm);
    }

    public void delete() {
        valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }
}

// Plain stand-in for the native PJSIP stack (pjsua2): only the members this project calls.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private final String username;
    private final String data;

    /**
     * Scheme, realm and dataType are dropped in this stub.
     */
    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.username = username;
        this.data = data;
    }

    public String getUsername() {
        return username;
    }

    public String getData() {
        return data;
    }
}

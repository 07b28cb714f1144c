// Plain stand-in for the native PJSIP stack (pjsua2): only the members this project calls.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri;

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }
}

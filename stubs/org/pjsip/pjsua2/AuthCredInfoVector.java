// Plain stand-in for the native PJSIP stack (pjsua2): only the members this project calls.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}

// pjsua2 stand-in (native SIP stack replacement): one digest credential.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    final String realm;
    final String username;
    final String data;

    /** Digest with a plain-text password (data type 0) is the only kind used here. */
    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.realm = realm;
        this.username = username;
        this.data = data;
    }
}

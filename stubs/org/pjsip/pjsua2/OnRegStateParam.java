// pjsua2 stand-in (native SIP stack replacement): registrar reply given to Account.onRegState.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code code;

    OnRegStateParam(pjsip_status_code code) {
        this.code = code;
    }

    public pjsip_status_code getCode() {
        return code;
    }
}

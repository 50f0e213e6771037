// pjsua2 stand-in (native SIP stack replacement): the SIP status codes used here.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_OK(200),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_BAD_GATEWAY(502),
    PJSIP_SC_DECLINE(603);

    final int code;

    pjsip_status_code(int code) {
        this.code = code;
    }
}

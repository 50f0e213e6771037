// pjsua2 stand-in (native SIP stack replacement): parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
    pjsip_status_code statusCode;
    private final CallSetting opt = new CallSetting();

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    public CallSetting getOpt() {
        return opt;
    }

    public static class CallSetting {
        /** PJSUA_CALL_UNHOLD: a re-INVITE with this flag takes the call off hold. */
        static final long UNHOLD = 1;
        long flag;

        public void setFlag(long flag) {
            this.flag = flag;
        }
    }
}

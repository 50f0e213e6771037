// pjsua2 stand-in (native SIP stack replacement): parameter of Call.onCallState.
package org.pjsip.pjsua2;

public class OnCallStateParam {
}

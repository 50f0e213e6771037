// pjsua2 stand-in (native SIP stack replacement): parameter of Call.onCallMediaState.
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}

// pjsua2 stand-in (native SIP stack replacement): library constants.
package org.pjsip.pjsua2;

public class pjsua2 {
    public static final int INVALID_ID = -1;
}

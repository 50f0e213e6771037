// pjsua2 stand-in (native SIP stack replacement): a media port.
package org.pjsip.pjsua2;

public class Media {
}

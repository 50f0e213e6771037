// pjsua2 stand-in (native SIP stack replacement): an incoming MESSAGE (the stand-in's far end sends none).
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
    private String fromUri;
    private String toUri;
    private String contactUri;
    private String contentType;
    private String msgBody;

    public String getFromUri() {
        return fromUri;
    }

    public String getToUri() {
        return toUri;
    }

    public String getContactUri() {
        return contactUri;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMsgBody() {
        return msgBody;
    }
}

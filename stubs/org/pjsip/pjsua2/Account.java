// pjsua2 stand-in (native SIP stack replacement): a SIP account; its REGISTER is answered by the stand-in's registrar.
package org.pjsip.pjsua2;

public class Account {
    AccountConfig config;
    private final AccountInfo info = new AccountInfo();

    public void create(AccountConfig config) throws Exception {
        Endpoint lib = Endpoint.lib;
        if (lib == null || !lib.started) throw new Exception("pjsua is not started");
        this.config = config;
        lib.accounts.add(this);
        register(lib);
    }

    public AccountInfo getInfo() {
        return info;
    }

    public void delete() {
        Endpoint lib = Endpoint.lib;
        if (lib != null && lib.accounts.remove(this)) {
            lib.log("REGISTER " + config.idUri + " expires=0");
        }
        info.regIsActive = false;
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    /**
     * The registrar accepts (200) a REGISTER that carries a credential with a password for the
     * account's user and challenges (401) one that does not; without a network the request times
     * out (408). An accepted registration is refreshed when it runs out; a failed one stays
     * inactive until the account registers again.
     */
    private void register(final Endpoint lib) {
        lib.log("REGISTER " + config.idUri + " at " + config.getRegConfig().registrarUri);
        lib.handler.postDelayed(() -> {
            if (!lib.accounts.contains(this)) return;
            pjsip_status_code code = !lib.networkUp() ? pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT
                    : hasCredentials() ? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
            info.regStatus = code;
            info.regIsActive = code == pjsip_status_code.PJSIP_SC_OK;
            lib.log("REGISTER " + config.idUri + " -> " + code.code);
            onRegState(new OnRegStateParam(code));
            if (info.regIsActive) {
                lib.handler.postDelayed(() -> {
                    if (lib.accounts.contains(this)) register(lib);
                }, Endpoint.REGISTRATION_MS);
            }
        }, Endpoint.REPLY_MS);
    }

    private boolean hasCredentials() {
        // sip:100@pbx -> user 100
        String user = config.idUri.substring(config.idUri.indexOf(':') + 1, config.idUri.indexOf('@'));
        String domain = config.idUri.substring(config.idUri.indexOf('@') + 1);
        for (AuthCredInfo cred : config.getSipConfig().getAuthCreds()) {
            if (("*".equals(cred.realm) || domain.equals(cred.realm)) && user.equals(cred.username)
                    && cred.data != null && cred.data.length() > 0) return true;
        }
        return false;
    }

    public static class AccountInfo {
        volatile boolean regIsActive;
        volatile pjsip_status_code regStatus;

        public boolean getRegIsActive() {
            return regIsActive;
        }

        public void setRegIsActive(boolean regIsActive) {
            this.regIsActive = regIsActive;
        }

        public void setRegStatus(pjsip_status_code regStatus) {
            this.regStatus = regStatus;
        }
    }
}

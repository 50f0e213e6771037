// pjsua2 stand-in (native SIP stack replacement): library settings; only the log file is used.
package org.pjsip.pjsua2;

public class EpConfig {
    private final LogConfig logConfig = new LogConfig();

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public static class LogConfig {
        String filename;

        public void setFilename(String filename) {
            this.filename = filename;
        }
    }
}

package com.syranix.sip.wrapper.pjsip;

import com.syranix.sip.behavior.ICoreManager;

import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.Endpoint;

/**
 * Owns the pjsua2 library. Every thread that calls into it must be registered with it first,
 * which checkThread does.
 */
public class SipCoreManager implements ICoreManager {

    private static volatile SipCoreManager instance;
    public Endpoint ep;
    private volatile boolean sipReady;

    public static SipCoreManager getInstance() {
        if (instance == null) {
            synchronized (SipCoreManager.class) {
                if (instance == null) {
                    instance = new SipCoreManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing while the core runs. The library log goes to pjsip.log in the given directory.
     */
    @Override
    public synchronized void startSip(String logDirectoryPath) {
        if (sipReady) return;
        try {
            ep = new Endpoint();
            ep.libCreate();
            EpConfig epConfig = new EpConfig();
            epConfig.getLogConfig().setFilename(logDirectoryPath + "/pjsip.log");
            ep.libInit(epConfig);
            ep.libStart();
            sipReady = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void stopSip() {
        if (sipReady) {
            sipReady = false;
            ep.libDestroy();
        }
    }

    @Override
    public boolean isSipReady() {
        return sipReady;
    }

    /**
     * Registers the calling thread with the library, once per thread. Before the core is started
     * there is nothing to register with.
     */
    public void checkThread() {
        Endpoint endpoint = ep;
        if (endpoint != null && !endpoint.libIsThreadRegistered()) {
            endpoint.libRegisterThread(Thread.currentThread().getName());
        }
    }
}

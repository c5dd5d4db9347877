/*
 * Keeps one lazily created shared instance whose public field carries the pinned certificate
 * between callers.
 */
package com.fenmenia.vpn;

public class SingletonManager {
    // The pinned server certificate, base64 of its DER bytes; set before SelfSigningHelper2.execute
    public String encodedCert;

    public static SingletonManager getInstance() {
        return SingletonManagerHolder.INSTANCE;
    }
    private static class SingletonManagerHolder {
        public static final SingletonManager INSTANCE = new SingletonManager();
    }
}

/*
 * Reads typed configuration values from the backend. The default value is encoded with the
 * android-go output stream, passed to NNG.getFromSysConfig together with the namespace and key,
 * and the returned bytes are decoded back into an object. A single shared instance is created on
 * demand, and its constructor registers a callback that sets isReady once the STARTUP program
 * phase is reached. The typed getters first check readiness and throw until then. They return the
 * caller's default whenever the decoded value is not of the requested type.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.program.ProgramPhases;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SysConfig {
    private final static String logname = "SysConfig";
    private static SysConfig sSysConfig;

    /**
     * Starts false and is set only by the phase callback, so every typed getter throws until
     * STARTUP has been reached.
     */
    volatile boolean isReady = false;

    private SysConfig() {
        ProgramPhases.getInstance().waitForPhase(
                ProgramPhases.Phase.STARTUP,
                false,
                new Runnable() {
                    public void run() {
                        synchronized (this) {
                            isReady = true;
                        }
                        DebugLogger.D3(logname, "Startup phase reached, config can be used");
                    }
                }
        );
    }

    /**
     * Called first by each typed getter, but not by get(), so get() itself can run before startup.
     */
    private void checkSysconfigIsReady() {
        boolean ready;
        synchronized (this) {
            ready = isReady;
        }
        if (!ready) {
            throw new RuntimeException("SyConfig isn't ready yet. Startup program phase isn't reached yet");
        }
    }

    /**
     * The instance is built on the first call, so the wait for the STARTUP phase is registered
     * only from that moment on.
     */
    public static SysConfig getInstance(){
        if(sSysConfig == null){
            sSysConfig = new SysConfig();
        }
        return sSysConfig;
    }

    /**
     * Returns the decoded value with no type check. When an IOException occurs while encoding or
     * decoding, it returns defaultValue unchanged. For example, getInt("ns", "k", 5) sends 5
     * encoded and gets back whatever object the backend encodes.
     */
    public Object get(String namespace, String key, Object defaultValue) {
        Object result;
        ByteArrayOutputStreamDirect baos = new ByteArrayOutputStreamDirect();
        AndroidGo.AndroidGoOutputStream ags = new AndroidGo.AndroidGoOutputStream(baos);
        try {
            ags.writeSupportedObject(defaultValue);
            // Flushes so that every encoded byte has reached baos before its buffer is read.
            ags.flush();
            ByteArrayOutputStreamDirect.ByteArrayRegion defaultValueRegion = baos.getBuffer();
            // Only the first size bytes of the region's buffer hold the encoded default, so both
            // the buffer and its length are passed.
            byte[] encodedResult = NNG.getFromSysConfig(namespace, key, defaultValueRegion.buffer, defaultValueRegion.size);
            ags.close();
            AndroidGo.AndroidGoInputStream inputStream = new AndroidGo.AndroidGoInputStream(new ByteArrayInputStream(encodedResult));
            AndroidGo.AndroidGoObject rawObject = inputStream.readSupportedObject();
            inputStream.close();
            result = rawObject.value;
        } catch (IOException e) {
            result = defaultValue;
        }
        return result;
    }

    public boolean getBool(String namespace, String key) {
        return getBool(namespace, key, false);
    }

    public boolean getBool(String namespace, String key, boolean defaultValue) {
        checkSysconfigIsReady();
        Object value = this.get(namespace, key, defaultValue);
        // Starting from the default means a null or differently typed result falls back to it.
        boolean result = defaultValue;
        if (value instanceof Boolean) {
            result = (Boolean)value;
        } else {
            DebugLogger.D2(logname, String.format("getBool(%s, %s) return value isn't boolean. Returning default value", namespace, key));
        }
        return result;
    }

    public int getInt(String namespace, String key) {
        return getInt(namespace, key, 0);
    }

    public int getInt(String namespace, String key, int defaultValue) {
        checkSysconfigIsReady();
        Object value = this.get(namespace, key, defaultValue);
        int result = defaultValue;
        // Only an Integer is accepted; a Long or any other boxed number falls back to the default.
        if (value instanceof Integer) {
            result = (Integer)value;
        } else {
            DebugLogger.D2(logname, String.format("getInt(%s, %s) return value isn't int. Returning default value", namespace, key));
        }
        return result;
    }

    public String getString(String namespace, String key) {
        return getString(namespace, key, "");
    }

    public String getString(String namespace, String key, String defaultValue) {
        checkSysconfigIsReady();
        Object value = this.get(namespace, key, defaultValue);
        String result = defaultValue;
        if (value instanceof String) {
            result = (String)value;
        } else {
            DebugLogger.D2(logname, String.format("getString(%s, %s) return value isn't string. Returning default value", namespace, key));
        }
        return result;
    }
}

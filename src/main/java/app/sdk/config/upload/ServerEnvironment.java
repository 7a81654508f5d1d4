/*
 * Holds the current environment type, ONLINE by default, and chooses the statistics upload address
 * from it.
 */
package app.sdk.config.upload;

import app.config.EnvType;

/**
 * Where statistics go in the current environment. The addresses are placeholders; the system
 * properties "abtest.upload.online" and "abtest.upload.qa" point uploads elsewhere, such as a
 * server on this machine.
 */
public final class ServerEnvironment {
    private static final String ONLINE_URL = "https://abtest.example.invalid/statistic/upload";
    private static final String QA_URL = "https://abtest-qa.example.invalid/statistic/upload";

    /**
     * The field is volatile, so a setEnvType call from any thread is seen by the upload worker.
     */
    private static volatile EnvType envType = EnvType.ONLINE;

    private ServerEnvironment() {
    }

    public static void setEnvType(EnvType type) {
        envType = type;
    }

    /**
     * Every type other than QA, ONLINE included, uses the online address. A system property that
     * is set replaces the built-in address.
     */
    static String getUploadUrl() {
        if (envType == EnvType.QA) {
            return System.getProperty("abtest.upload.qa", QA_URL);
        }
        return System.getProperty("abtest.upload.online", ONLINE_URL);
    }
}

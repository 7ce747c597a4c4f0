// Stand-in for the host platform: whether this is an OEM environment, read from the JVM system property standin.oem.
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {

    public static boolean isOEMEnv() {
        return Boolean.getBoolean("standin.oem");
    }
}

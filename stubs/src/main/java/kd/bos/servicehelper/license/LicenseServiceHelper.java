// Stand-in for the host platform's licence service. There is no licence here: every check answers that there is none.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    public static LicenseResult checkPerformGroup(String group) {
        return new LicenseResult();
    }

    /** The answer of a licence check. */
    public static class LicenseResult {

        public Boolean getHasLicense() {
            return Boolean.FALSE;
        }
    }
}

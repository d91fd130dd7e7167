// Stand-in for the licence library's licence check: written from this module's callers.
// It always refuses: no product is ever licensed.
package chemaxon.license;

public final class LicenseManager {

    private LicenseManager() {
    }

    public static boolean isLicensed(String product) {
        return false;
    }
}

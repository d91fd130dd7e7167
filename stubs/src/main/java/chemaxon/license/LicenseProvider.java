// Stand-in for the licence library's licence lookup: written from this module's callers.
// It always refuses: no licence is ever available.
package chemaxon.license;

import java.util.Collection;
import java.util.Collections;

public final class LicenseProvider {

    private LicenseProvider() {
    }

    public static Collection<License> getAvailableLicenses() {
        return Collections.emptyList();
    }
}

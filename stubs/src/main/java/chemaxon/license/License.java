// Stand-in for the licence library's licence: written from this module's callers.
// Nothing in this stand-in ever creates or hands out a licence.
package chemaxon.license;

import java.util.Date;

public interface License {

    String getSoftware();

    boolean isInvalid();

    boolean isExpired();

    boolean isAboutToExpire();

    LicenseValidationState getValidationState();

    String getRestriction(String name);

    Date getSupportExpiration();

    static Date getSupportExpirationAsDate(License license) {
        return license.getSupportExpiration();
    }
}

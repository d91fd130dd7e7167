/*
 * Computes the application's license flags when the class loads, and again whenever initialize is
 * called, from the licenses that LicenseProvider reports. Bundle licenses are split off first. A
 * valid bundle grants the base flag and asks the license manager about the VIZ and Pivoting
 * products. The remaining direct licenses then set flags by product name. Both passes also sort
 * each license into the invalid, expired or about-to-expire lists, which checkLicenses turns into
 * a user message. The flags are volatile for lock-free reads, and the lists are filled inside the
 * class-locked initialize.
 */
package com.im.df.api.friend.commons;

import chemaxon.license.License;
import chemaxon.license.LicenseManager;
import chemaxon.license.LicenseProvider;
import chemaxon.license.LicenseValidationState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class IJCLicenses {

    private static final Logger LOGGER = Logger.getLogger(IJCLicenses.class.getName());

    /**
     * After initialize this holds only non-bundle licenses, because getIJCBundleLicenses removes
     * the bundles from it.
     */
    private static final Collection<License> LICENSES_AVAILABLE = new ArrayList<>();
    private static final Collection<License> LICENSES_INVALID = new ArrayList<>();
    private static final Collection<License> LICENSES_EXPIRED = new ArrayList<>();
    private static final Collection<License> LICENSES_ABOUT_TO_EXPIRE = new ArrayList<>();

    private static volatile boolean hasIjcLicense;
    private static volatile boolean hasIjcVizLicense;
    private static volatile boolean hasIjcPivotingLicense;
    private static volatile boolean hasIjcEnterpriseLicense;
    private static volatile boolean hasIjcSupportLicense;

    static {
        initialize();
    }

    /**
     * Resets every flag and list before recomputing, so a repeated call rebuilds the state from
     * scratch rather than adding to it.
     */
    public static synchronized void initialize() {
        //Clear stored data
        hasIjcLicense = false;
        hasIjcVizLicense = false;
        hasIjcPivotingLicense = false;
        hasIjcEnterpriseLicense = false;
        hasIjcSupportLicense = false;

        LICENSES_AVAILABLE.clear();
        LICENSES_INVALID.clear();
        LICENSES_EXPIRED.clear();
        LICENSES_ABOUT_TO_EXPIRE.clear();

        // get the available licenses
        LICENSES_AVAILABLE.addAll(LicenseProvider.getAvailableLicenses());

        //check for if IJC Bundle packs are present
        Collection<License> ijcBundleLicenses = getIJCBundleLicenses();
        //check for specific licenses in ijc bundle packs
        for (License ijcBundleLicense : ijcBundleLicenses) {
            // Valid includes ABOUT_TO_EXPIRE, so such a license still grants flags and is also
            // listed as about to expire below.
            if (isValid(ijcBundleLicense)) {
                hasIjcLicense = true;
                // Only checked until some license sets it, so a later license without enterprise
                // cannot clear the flag; the support flag works the same way.
                if (!hasIjcEnterpriseLicense) {
                    hasIjcEnterpriseLicense = isEnterprise(ijcBundleLicense);
                }
                if (!hasIjcSupportLicense) {
                    hasIjcSupportLicense = hasSupport(ijcBundleLicense);
                }
                // Each valid bundle overwrites these two flags with the manager's answer. The
                // direct-license loop that follows can still set them to true.
                hasIjcVizLicense = LicenseManager.isLicensed("Instant JChem VIZ");
                hasIjcPivotingLicense = LicenseManager.isLicensed("Instant JChem Pivoting");
            }

            // The else-if chain puts a license in at most one list, with invalid ahead of expired
            // and expired ahead of about to expire.
            if (ijcBundleLicense.isInvalid()) {
                LICENSES_INVALID.add(ijcBundleLicense);
            } else if (ijcBundleLicense.isExpired()) {
                LICENSES_EXPIRED.add(ijcBundleLicense);
            } else if (ijcBundleLicense.isAboutToExpire()) {
                LICENSES_ABOUT_TO_EXPIRE.add(ijcBundleLicense);
            }
        }

        //now check other licenses and save data
        for (License l : LICENSES_AVAILABLE) {
            if (isValid(l)) {
                String product = l.getSoftware();

                // Product names are compared exactly and case-sensitively. Any other product sets
                // no flag but is still sorted into the lists below.
                if ("Instant JChem".equals(product)) {
                    hasIjcLicense = true;

                    if (!hasIjcEnterpriseLicense) {
                        hasIjcEnterpriseLicense = isEnterprise(l);
                    }

                    if (!hasIjcSupportLicense) {
                        hasIjcSupportLicense = hasSupport(l);
                    }

                } else if ("Instant JChem VIZ".equals(product)) {
                    hasIjcVizLicense = true;

                } else if ("Instant JChem Pivoting".equals(product)) {
                    hasIjcPivotingLicense = true;
                }
            }

            if (l.isInvalid()) {
                LICENSES_INVALID.add(l);

            } else if (l.isExpired()) {
                LICENSES_EXPIRED.add(l);

            } else if (l.isAboutToExpire()) {
                LICENSES_ABOUT_TO_EXPIRE.add(l);
            }
        }
    }

    private IJCLicenses() {
    }

    /**
     * Check current licenses for instant jchem
     *
     * @return A string message to be displayed to the user, or null if there
     * is nothing to report.
     */
    public static String checkLicenses() {
        // Example: with no IJC license and one expired product, the message is the not-licensed
        // text, a blank line, the expired heading, the product name, and a blank line.
        StringBuilder messages = new StringBuilder();

        //check if IJC is licensed
        if (!hasIJCLicense()) {
            messages.append(NbBundle.getMessage(IJCLicenses.class, "MSG_IJC_NotLicensed"));
            messages.append("\n\n");
            LOGGER.info("No IJC license found.");
        }

        //get all that are invalid
        if (!LICENSES_INVALID.isEmpty()) {
            messages.append(NbBundle.getMessage(IJCLicenses.class, "MSG_ProductsInvalid"));
            messages.append("\n");
            for (License l : LICENSES_INVALID) {
                String product = l.getSoftware();
                messages.append(product);
                messages.append("\n");
                LOGGER.log(Level.INFO, "{0} license is invalid", product);
            }
            messages.append("\n");
        }

        //get all that have expired
        if (!LICENSES_EXPIRED.isEmpty()) {
            messages.append(NbBundle.getMessage(IJCLicenses.class, "MSG_ProductsExpired"));
            messages.append("\n");
            for (License l : LICENSES_EXPIRED) {
                String product = l.getSoftware();
                messages.append(product);
                messages.append("\n");
                LOGGER.log(Level.INFO, "{0} license has expired", product);
            }
            messages.append("\n");
        }

        //get all that are about to expire
        if (!LICENSES_ABOUT_TO_EXPIRE.isEmpty()) {
            messages.append(NbBundle.getMessage(IJCLicenses.class, "MSG_ProductsAboutToExpire"));
            messages.append("\n");
            for (License l : LICENSES_ABOUT_TO_EXPIRE) {
                String product = l.getSoftware();
                messages.append(product);
                messages.append("\n");
                LOGGER.log(Level.INFO, "{0} license is about to expire", product);
            }
            messages.append("\n");
        }

        return messages.length() == 0 ? null : messages.toString();
    }

    /**
     * Checks for an Instant JChem license, given directly or by an IJC bundle.
     *
     * @return True if licensed.
     */
    public static boolean hasIJCLicense() {
        return hasIjcLicense;
    }

    /**
     * This checks for the IJC Visualization Module
     *
     * @return True if licensed.
     */
    public static boolean hasVisualizationLicense() {
        return hasIjcVizLicense;
    }

    /**
     * Tests for Enterprise mode
     *
     * @return True if enterprise is licensed.
     */
    public static boolean hasSharedProjectsLicense() {
        // Shared projects and remote databases both map to the single enterprise flag.
        return hasEnterpriseLicense();
    }

    /**
     * Tests for Pivoting Module
     *
     * @return True if licensed.
     */
    public static boolean hasPivotingLicense() {
        // A visualization license also grants pivoting, so either flag makes this true.
        return hasVisualizationLicense() || hasIjcPivotingLicense;
    }

    /**
     * returns true if has enterprise license
     *
     * @return True if licensed.
     */
    public static boolean hasRemoteDBLicense() {
        return hasEnterpriseLicense();
    }

    /**
     * returns true if has enterprise license
     *
     * @return True if licensed.
     */
    private static boolean hasEnterpriseLicense() {
        return hasIjcEnterpriseLicense;
    }

    /**
     * returns true if has IJC Support License
     *
     * @return True if licensed.
     */
    public static boolean hasIJCSupportLicense() {
        return hasIjcSupportLicense;
    }

    // helpers
    private static boolean isValid(final License license) {
        final LicenseValidationState validationState = license.getValidationState();
        return validationState == LicenseValidationState.VALID
                || validationState == LicenseValidationState.ABOUT_TO_EXPIRE;
    }

    private static Collection<License> getIJCBundleLicenses() {
        Collection<License> bundles = new ArrayList<>();
        for (License l : LICENSES_AVAILABLE) {
            String product = l.getSoftware();
            if ("IJC Structural Bundle".equals(product)
                    || "IJC Computational Chemistry Bundle".equals(product)
                    || "IJC Medicinal Chemistry Bundle".equals(product)) {
                bundles.add(l);
            }
        }
        // Removing the bundles changes LICENSES_AVAILABLE itself, and the second loop in
        // initialize relies on this so bundles are not counted twice.
        LICENSES_AVAILABLE.removeAll(bundles);
        return bundles;
    }

    private static boolean isEnterprise(final License l) {
        // Enterprise mode is read from the restriction stored under this key, and only the exact
        // value Enterprise counts.
        return "Enterprise".equals(l.getRestriction("B/S/P/E"));
    }

    private static boolean hasSupport(final License l) {
        Date supportExpiration = License.getSupportExpirationAsDate(l);
        Date now = new Date();
        // Support counts only while its expiration date is strictly after the current time.
        return supportExpiration.after(now);
    }
}

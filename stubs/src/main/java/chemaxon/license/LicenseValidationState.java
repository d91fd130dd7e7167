// Stand-in for the licence library's validation states: written from this module's callers.
package chemaxon.license;

public enum LicenseValidationState {
    VALID, ABOUT_TO_EXPIRE, EXPIRED, INVALID, MISSING
}

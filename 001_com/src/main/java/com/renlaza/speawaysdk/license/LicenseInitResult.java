/*
 * The outcome of a license start: the result and the manager that produced it, so the caller can
 * hand the manager on to the periodic verify scheduler.
 */
package com.renlaza.speawaysdk.license;

/**
 * Result of license initialisation.
 *
 * @param licenseResult the license result
 * @param manager the manager that produced it
 */
public record LicenseInitResult(LicenseResult licenseResult, LicenseManager manager) {
}

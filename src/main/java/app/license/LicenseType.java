/*
 * The four kinds of license a check can report; LicenseCheckInfoFactory picks one for each license
 * base type.
 */
package app.license;

public enum LicenseType {

    TRIAL,
    SINGLE,
    CLUSTER,
    CPU
}

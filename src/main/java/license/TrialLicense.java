/*
 * Creates trial licences of type TRIAL through create(), each named with a fresh random UUID and
 * with fixed contact fields.
 */
package license;

import licensing.LicenseType;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Represents the in memory representation of a trial license.
 */
public class TrialLicense extends ConnectionLimit {

    private TrialLicense() {
        // Validity starts a day before now and ends on a far-future date that keeps today's time
        // of day.
        super("TRIAL-" + UUID.randomUUID(), LocalDateTime.now(), "", "unknown", "unknown", "sales@vendor.example",
                "Example Corp", "Example Corp", "sales@vendor.example", "http://www.vendor.example", LocalDateTime.now().minusDays(1),
                LocalDateTime.now().withYear(9999).withMonth(12).withDayOfMonth(31), LicenseType.TRIAL, true, false,
                0, LicenseSeed.getSeed(), LicenseBase.VERSION, LocalDateTime.now());
    }

    public static TrialLicense create() {
        return new TrialLicense();
    }
}

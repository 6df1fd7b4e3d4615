package provider;

import annotation.NotNull2;
import license.LicenseBase;
import license.TrialLicense;

import java.util.function.BiConsumer;

import javax.inject.Singleton;

/**
 * Serves the node's licence. No licence file is read, so the node runs with the trial licence and
 * the licence never changes.
 */
@Singleton
public class LicenseProvider {

    @NotNull2
    private final LicenseBase license = TrialLicense.create();

    @NotNull2
    public LicenseBase getCurrentLicense() {
        return license;
    }

    /**
     * The licence never changes, so the listener is never called.
     */
    public void addLicenseChangeListener(@NotNull2 final BiConsumer<LicenseBase, LicenseBase> listener) {
    }
}

/*
 * Keeps one atomic on/off flag per optional feature and sets them from the licence reported by
 * LicenseProvider. initialize must run after construction: it applies the current licence once and
 * registers a change listener that reapplies the flags and then calls every ToggleListener.
 * onLicenseChanged picks a rule set from the licence type: a fixed trial subset, all features, or
 * the features named in a FeatureLicense. The is...Enabled methods only read the flags, so callers
 * see the latest applied licence.
 */
package license;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import annotation.NotNull2;
import provider.LicenseProvider;
import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks which optional features are enabled by the current license.
 */
@Singleton
public class FeatureManager implements ExtensionConfig {

    @NotNull2
    private final LicenseProvider licenseProvider;


    /**
     * All flags start false, so before initialize runs every feature reads as disabled.
     */
    private final AtomicBoolean ocspStapling = new AtomicBoolean(false);
    private final AtomicBoolean clusterSsl = new AtomicBoolean(false);
    private final AtomicBoolean controlCenterAnalysis = new AtomicBoolean(false);
    private final AtomicBoolean controlCenterPermissions = new AtomicBoolean(false);
    private final AtomicBoolean traceRecordings = new AtomicBoolean(false);
    private final AtomicBoolean proxyProtocol = new AtomicBoolean(false);
    private final AtomicBoolean nativeSsl = new AtomicBoolean(false);
    private final AtomicBoolean connectOverloadProtection = new AtomicBoolean(false);
    private final AtomicBoolean handshakeOverloadProtection = new AtomicBoolean(false);
    private final AtomicBoolean controlCenterAuditLog = new AtomicBoolean(false);

    /**
     * Copy-on-write, so listeners can be added while a notification loop iterates over a snapshot
     * without a ConcurrentModificationException.
     */
    @NotNull2
    private final List<ToggleListener> listeners = new CopyOnWriteArrayList<>();

    @Inject
    public FeatureManager(@NotNull2
                          final LicenseProvider licenseProvider) {
        this.licenseProvider = licenseProvider;
    }

    @PostConstruct
    public void initialize() {
        // Applies the licence present at startup without notifying listeners; they are called only
        // for later changes.
        onLicenseChanged(licenseProvider.getCurrentLicense());
        licenseProvider.addLicenseChangeListener((oldLicense, newLicense) -> {
            // The new licence is cast to LicenseBase and must not be null, since onLicenseChanged
            // reads its type at once.
            onLicenseChanged((LicenseBase) newLicense);
            //after every toggle, all listeners are notified that a toggling has happened
            for (final ToggleListener listener : listeners) {
                listener.afterToggle();
            }
        });
    }

    @Override
    public boolean isOcspStaplingEnabled() {
        return ocspStapling.get();
    }

    @Override
    public boolean isClusterSslEnabled() {
        return clusterSsl.get();
    }

    @Override
    public boolean isControlCenterAnalysisEnabled() {
        return controlCenterAnalysis.get();
    }

    @Override
    public boolean isControlCenterPermissionsEnabled() {
        return controlCenterPermissions.get();
    }

    @Override
    public boolean isTraceRecordingsEnabled() {
        return traceRecordings.get();
    }

    @Override
    public boolean isProxyProtocolEnabled() {
        return proxyProtocol.get();
    }

    @Override
    public boolean isNativeSslEnabled() {
        return nativeSsl.get();
    }

    @Override
    public boolean isConnectOverloadProtectionEnabled() {
        return connectOverloadProtection.get();
    }

    @Override
    public boolean isHandshakeOverloadProtectionEnabled() {
        return handshakeOverloadProtection.get();
    }

    @Override
    public boolean isControlCenterAuditLogEnabled() {
        return controlCenterAuditLog.get();
    }


    @Override
    public void addListener(@NotNull2
                            final ToggleListener listener) {
        listeners.add(listener);
    }

    /**
     * Types other than TRIAL, CONNECTION_LIMITED and CPU_LIMITED match no case, so the flags keep
     * whatever the previous licence set.
     */
    private void onLicenseChanged(@NotNull2
                                  final LicenseBase license) {
        switch (license.getType()) {
            case TRIAL:
                applyTrialFeatures();
                break;
            case CONNECTION_LIMITED:
                applyConnectionLimited();
                break;
            case CPU_LIMITED:
                applyFeatures(license.asFeature());
                break;
        }

    }

    /**
     * Clears every flag first so nothing from an earlier licence survives, then enables five:
     * analysis, permissions, trace recordings, proxy protocol and audit log.
     */
    private void applyTrialFeatures() {
        setAll(false);
        controlCenterAnalysis.set(true);
        controlCenterPermissions.set(true);
        traceRecordings.set(true);
        proxyProtocol.set(true);
        controlCenterAuditLog.set(true);
    }

    private void applyConnectionLimited() {
        setAll(true);
    }

    /**
     * A key equal to the Enterprise label turns all ten flags on and returns; otherwise each flag
     * is set on or off by itself, so every flag is rewritten and none is left from the previous
     * licence.
     */
    private void applyFeatures(@NotNull2
                               final FeatureLicense license) {
        if (Edition.ENTERPRISE.getLabel().equals(license.asFeature().getLicenseKey())) {
            setAll(true);
            return;
        }

        applyFeature(license, Feature.OCSP_STAPLING, ocspStapling);
        applyFeature(license, Feature.CLUSTER_SSL, clusterSsl);
        applyFeature(license, Feature.CONTROL_CENTER_ANALYSIS, controlCenterAnalysis);
        applyFeature(license, Feature.CONTROL_CENTER_PERMISSIONS, controlCenterPermissions);
        applyFeature(license, Feature.TRACE_RECORDINGS, traceRecordings);
        applyFeature(license, Feature.PROXY_PROTOCOL, proxyProtocol);
        applyFeature(license, Feature.NATIVE_SSL, nativeSsl);
        applyFeature(license, Feature.CONNECT_OVERLOAD_PROTECTION, connectOverloadProtection);
        applyFeature(license, Feature.HANDSHAKE_OVERLOAD_PROTECTION, handshakeOverloadProtection);
        applyFeature(license, Feature.CONTROL_CENTER_AUDIT_LOG, controlCenterAuditLog);
    }

    /**
     * Sets the flag true exactly when the licence's feature set contains the Feature's id string;
     * for example a set holding only the CLUSTER_SSL id turns clusterSsl on and turns this call's
     * flag off for every other feature.
     */
    private void applyFeature(@NotNull2
                              final FeatureLicense license,
                              @NotNull2
                              final Feature featureName,
                              @NotNull2
                              final AtomicBoolean flag) {
        if (license.asFeature().getFeatures().contains(featureName.getId())) {
            flag.set(true);
        } else {
            flag.set(false);
        }
    }

    /**
     * Flags are written one at a time, so a reader running during a change may see some updated
     * and some not.
     */
    private void setAll(final boolean enabled) {
        ocspStapling.set(enabled);
        clusterSsl.set(enabled);
        controlCenterAnalysis.set(enabled);
        controlCenterPermissions.set(enabled);
        traceRecordings.set(enabled);
        proxyProtocol.set(enabled);
        nativeSsl.set(enabled);
        connectOverloadProtection.set(enabled);
        handshakeOverloadProtection.set(enabled);
        controlCenterAuditLog.set(enabled);
    }

    /**
     * Called after each licence change has been applied, on the thread that runs the provider's
     * change listener.
     */
    public interface ToggleListener {
        void afterToggle();
    }

}

package license;

import annotation.NotNull2;

/**
 * The optional features the current licence gives.
 */
public interface ExtensionConfig {

    boolean isOcspStaplingEnabled();

    boolean isClusterSslEnabled();

    boolean isControlCenterAnalysisEnabled();

    boolean isControlCenterPermissionsEnabled();

    boolean isTraceRecordingsEnabled();

    boolean isProxyProtocolEnabled();

    boolean isNativeSslEnabled();

    boolean isConnectOverloadProtectionEnabled();

    boolean isHandshakeOverloadProtectionEnabled();

    boolean isControlCenterAuditLogEnabled();

    /**
     * The listener is called after the features changed with the licence.
     */
    void addListener(@NotNull2 FeatureManager.ToggleListener listener);
}

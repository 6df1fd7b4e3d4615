/*
 * Builds the License page inside the common FrameView frame. The constructor hands the shared
 * services to FrameView and keeps the licence provider and feature config. mayOpen decides access
 * for a username. fill reads the current licence and feature flags each time it runs and turns
 * them into two two-column grids under subtitles. The static helpers build the labels, grids and
 * enabled/disabled texts fill uses.
 */
package app.alerts;

import annotation.NotNull2;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.executor.BackgroundExecutor;
import app.packet.HeaderBar;
import app.packet.KeyLabel;
import app.packet.ValueLabel;
import app.view.FrameView;
import controlcenter.auth.PermissionChecks;
import license.ExtensionConfig;
import license.LicenseBase;
import licensing.LicenseType;
import provider.LicenseProvider;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.inject.Inject;

/**
 * The License page: the licence this node runs with and the features it gives.
 */
public class AlertsView extends FrameView {

    public static final Resource MENU_ICON = FontAwesome.FILE_TEXT_O;
    public static final String VIEW_NAME = "License";
    /**
     * Formats the validity dates as a four-digit year, two-digit month and two-digit day joined by
     * hyphens.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final LicenseProvider licenseProvider;
    private final ExtensionConfig features;

    @Inject
    AlertsView(@NotNull2 final HeaderBar headerBar,
               @NotNull2 final ContentLoader contentLoader,
               @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
               @NotNull2 final ControlCenterService2 controlCenterService,
               @NotNull2 final LicenseProvider licenseProvider,
               @NotNull2 final ExtensionConfig features) {
        super(headerBar, contentLoader, executor, controlCenterService, VIEW_NAME, "License");
        this.licenseProvider = licenseProvider;
        this.features = features;
    }

    @Override
    protected boolean mayOpen(@NotNull2 final String username) {
        // Uses the controlCenterService inherited from FrameView, which received it in the
        // constructor.
        return PermissionChecks.hasLicensePageAccess(controlCenterService, username);
    }

    @Override
    protected void fill(@NotNull2 final VerticalLayout content) {
        // Read on each fill, so the page shows whichever licence is current when it is built.
        final LicenseBase license = licenseProvider.getCurrentLicense();
        // ImmutableMap keeps insertion order, so rows appear as put. It also rejects null values,
        // so a null licence field makes build throw. The CPU_LIMITED check comes first, so
        // asStandard is only called for other types. For those, a limit of 0 or below shows
        // "Unlimited" and a limit of 500 shows "500".
        final GridLayout details = grid(ImmutableMap.<String, String>builder()
                .put("License Type", license.getType() == LicenseType.TRIAL ? "Trial License" : license.getType().name())
                .put("Name", license.getName())
                .put("Maximum Connections", license.getType() == LicenseType.CPU_LIMITED ? "-"
                        : license.asStandard().getLimit() <= 0 ? "Unlimited" : String.valueOf(license.asStandard().getLimit()))
                .put("Valid From", license.getValidFrom().format(DATE))
                .put("Valid Until", license.getValidUntil().format(DATE))
                .put("Issued By", license.getVendor())
                .build());
        // Each flag becomes "Enabled" or "Disabled" through state, in the order listed.
        final GridLayout enabled = grid(ImmutableMap.<String, String>builder()
                .put("Control Center Analysis", state(features.isControlCenterAnalysisEnabled()))
                .put("Control Center Permissions", state(features.isControlCenterPermissionsEnabled()))
                .put("Control Center Audit Log", state(features.isControlCenterAuditLogEnabled()))
                .put("Trace Recordings", state(features.isTraceRecordingsEnabled()))
                .put("Proxy Protocol", state(features.isProxyProtocolEnabled()))
                .put("Cluster TLS", state(features.isClusterSslEnabled()))
                .put("Native TLS", state(features.isNativeSslEnabled()))
                .put("OCSP Stapling", state(features.isOcspStaplingEnabled()))
                .put("Connect Overload Protection", state(features.isConnectOverloadProtectionEnabled()))
                .put("Handshake Overload Protection", state(features.isHandshakeOverloadProtectionEnabled()))
                .build());
        // Fixes the page order: licence subtitle, licence grid, features subtitle, features grid.
        content.addComponents(subTitle("Active License"), details, subTitle("Features"), enabled);
    }

    private static Label subTitle(final String text) {
        final Label title = new Label(text);
        // Applies the CSS style name that the frame's theme uses for sub-headings.
        title.setStyleName("hmq-sub-title");
        return title;
    }

    /**
     * One caption and one value a row.
     */
    private static GridLayout grid(final Map<String, String> rows) {
        // Two columns and one row per map entry. addComponents fills cells left to right and then
        // top to bottom, so each caption and value pair takes exactly one row; six entries give a
        // 2 by 6 grid.
        final GridLayout grid = new GridLayout(2, rows.size());
        grid.setSpacing(true);
        rows.forEach((caption, value) -> grid.addComponents(new KeyLabel(caption), new ValueLabel(value)));
        return grid;
    }

    private static String state(final boolean enabled) {
        return enabled ? "Enabled" : "Disabled";
    }
}

/*
 * Builds a DefaultNavigationRegistry on a FeatureManager, fed by either the default
 * LicenseProvider or one that returns a licence without features, and checks which view class each
 * URL fragment resolves to. The two tests differ only in their licence, which shows which URLs are
 * gated by a feature and which are not.
 */
package app.controlcenter;

import app.alerts.AlertsView;
import app.clients.ui.ClientDetailView;
import app.clients.ui.ClientsView;
import app.connections.ConnectionsView;
import app.connections.TraceDetailsView;
import app.dashboard2.HomeView;
import app.event.CountingEventBus;
import app.ui.droppedmessages.DroppedMessagesView;
import app.view.EnterpriseOnlyView;
import app.view.ErrorView;
import com.google.common.collect.ImmutableSet;
import license.FeatureLicense;
import license.FeatureManager;
import license.LicenseBase;
import org.junit.jupiter.api.Test;
import provider.LicenseProvider;
import ui.admin.LicensesView;

import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each registered URL resolves to its view, an unknown one to the error view, and a feature the
 * licence does not give to the enterprise-only view.
 */
class NavigationTest {

    /**
     * The FeatureManager is initialized before the registry is built, so features are already
     * known from the provider's licence when the tests look up views.
     */
    private static DefaultNavigationRegistry registry(final LicenseProvider licenses) {
        final FeatureManager features = new FeatureManager(licenses);
        features.initialize();
        return new DefaultNavigationRegistry(features, new CountingEventBus());
    }

    @Test
    void eachRegisteredUrlOpensItsViewUnderTheTrialLicence() {
        // The default LicenseProvider is the case the test name calls the trial licence.
        final DefaultNavigationRegistry registry = registry(new LicenseProvider());
        assertEquals(HomeView.class, registry.findViewClass(""));
        assertEquals(HomeView.class, registry.findViewClass("Dashboard"));
        // URL names and view classes do not always match; the expected class for each URL is the
        // mapping under test.
        assertEquals(AlertsView.class, registry.findViewClass("License"));
        assertEquals(ClientsView.class, registry.findViewClass("Clients"));
        assertEquals(ConnectionsView.class, registry.findViewClass("TraceRecordings"));
        assertEquals(DroppedMessagesView.class, registry.findViewClass("DroppedMessages"));
        assertEquals(LicensesView.class, registry.findViewClass("Backup"));
        assertEquals(ClientDetailView.class, registry.findViewClass("ClientDetail"));
        assertEquals(TraceDetailsView.class, registry.findViewClass("TraceDetails"));
        // The EnterpriseOnly URL also resolves directly to its view.
        assertEquals(EnterpriseOnlyView.class, registry.findViewClass("EnterpriseOnly"));
        // Any unknown URL resolves to the error view.
        assertEquals(ErrorView.class, registry.findViewClass("NoSuchView"));
    }

    @Test
    void featuresTheLicenceDoesNotGiveOpenTheEnterpriseOnlyView() {
        // The licence runs from now until a day later, so it is current, but its empty feature set
        // grants nothing.
        final LicenseBase withoutFeatures = new FeatureLicense.FeatureLicenseBuilder().setName("no features")
                .setIssuedAt(LocalDateTime.now()).setDescription("").setOwner("").setOwnerUnit("").setOwnerEmail("")
                .setCompany("").setVendor("").setContactEmail("").setWebsite("").setValidFrom(LocalDateTime.now())
                .setValidUntil(LocalDateTime.now().plusDays(1)).setLicenseKey("").setFeatures(ImmutableSet.of()).build();
        final DefaultNavigationRegistry registry = registry(new LicenseProvider() {
            @Override
            public LicenseBase getCurrentLicense() {
                return withoutFeatures;
            }
        });
        // These three URLs need a feature and fall back to the enterprise-only view; Clients needs
        // none and still opens.
        assertEquals(EnterpriseOnlyView.class, registry.findViewClass("TraceRecordings"));
        assertEquals(EnterpriseOnlyView.class, registry.findViewClass("TraceDetails"));
        assertEquals(EnterpriseOnlyView.class, registry.findViewClass("DroppedMessages"));
        assertEquals(ClientsView.class, registry.findViewClass("Clients"));
    }
}

/*
 * Replies with an object that the factory builds from the injected connection statistics and from
 * the licence the provider reports as current. The licence is read again on each request, so the
 * reply follows any change to it. The request and the sender id are not used.
 */
package app.license;

import annotation.NotNull2;
import app.request.RequestReceiver;
import provider.LicenseProvider;
import response.ResponseListener;
import stats.ConnectionStats;

import javax.inject.Inject;

/**
 * Answers with the licence this node runs with and the connections it holds.
 */
public class LicenseInformationHandler implements RequestReceiver<LicenseInformationRequest> {

    private final LicenseProvider licenseProvider;
    private final ConnectionStats connectionStats;

    @Inject
    public LicenseInformationHandler(final LicenseProvider licenseProvider, final ConnectionStats connectionStats) {
        this.licenseProvider = licenseProvider;
        this.connectionStats = connectionStats;
    }

    @Override
    public void receive(@NotNull2 final LicenseInformationRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        responseListener.respondOk(LicenseCheckInfoFactory.createLicenseCheckInfo(licenseProvider.getCurrentLicense(), connectionStats));
    }
}

/*
 * Stateless request with a shared INSTANCE; unlike the other singletons here its constructor is
 * not private, so further instances can be created.
 */
package app.license;

import request.Request;

public class LicenseInformationRequest implements Request {

    public static final LicenseInformationRequest INSTANCE = new LicenseInformationRequest();

    @Override
    public String getName() {
        return "LicenseInformationRequest";
    }
}

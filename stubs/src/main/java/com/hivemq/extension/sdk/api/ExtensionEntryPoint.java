/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api;

import com.hivemq.extension.sdk.api.services.ExtensionServices;

/**
 * The class of an extension that the node starts and stops, named in the extension's jar as a
 * service of this type ({@code META-INF/services}).
 */
public interface ExtensionEntryPoint {

    void start(ExtensionServices services);

    void stop();
}

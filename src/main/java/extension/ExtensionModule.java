package extension;

import app.extension.ExtensionMessagingSendRequest;

import core.RequestReceiverModule;

import extension.messaging.ExtensionMessageReceiver;

/**
 * The receivers of the requests that the extensions of other nodes send.
 */
public class ExtensionModule extends RequestReceiverModule {

    @Override
    protected void configure() {
        receivers().addBinding(ExtensionMessagingSendRequest.class).to(ExtensionMessageReceiver.class);
    }
}

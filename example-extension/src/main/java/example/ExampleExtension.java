/*
 * Registers a small Control Center and messaging demo when the broker calls start. The Control
 * Center service receives a permission, a page guarded by that permission, a notification and an
 * authenticator. The event registry receives a connect and disconnect logger. The consumer service
 * receives a consumer that can forward payloads to another node. The cluster messaging service
 * receives a callback that answers such forwards. The shared PERMISSION constant links the
 * authenticator to the page, and one messaging instance serves both sending and answering; stop
 * only logs.
 */
package example;

import com.hivemq.extension.sdk.api.ExtensionEntryPoint;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListener;
import com.hivemq.extension.sdk.api.services.ExtensionServices;
import com.hivemq.extension.sdk.api.services.cluster.messaging.ClusterMessagingService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.Notification;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.navigator.View;
import com.vaadin.server.Resource;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * The example extension: a Control Center view with its permission, a notification, a login for
 * the user "example" with the password "example", a client lifecycle listener and a consumer of
 * "example/#" that log; a message published to "example/node/NODE" is sent on to this extension on
 * node NODE, whose callback logs it and answers.
 */
public class ExampleExtension implements ExtensionEntryPoint {

    private static final Logger log = Logger.getLogger(ExampleExtension.class.getName());
    private static final String PERMISSION = "EXAMPLE_VIEW";

    @Override
    public void start(final ExtensionServices services) {
        // Registered under the same id that ExampleView requires and the authenticator grants, so
        // a successful example login can open the page.
        services.getControlCenterService().addPermission(services.createPermission(PERMISSION, "View Example", "Allowed to view the example page"));
        services.getControlCenterService().addView(new ExampleView());
        services.getControlCenterService().addNotification(new Notification() {
            @Override
            public String getMessage() {
                return "The example extension is running.";
            }

            @Override
            public Level getLevel() {
                return Level.INFO;
            }
        });
        // Only the username "example" is decided here: the right password succeeds and adds the
        // page permission, and a wrong one fails. Any other username calls continueAuthentication
        // instead of failing, so this authenticator does not reject other users.
        services.getControlCenterService().setAuthenticator((input, output) -> {
            if (input.username().equals("example")) {
                if (input.password().equals("example")) {
                    output.addPermission(PERMISSION);
                    output.succeed();
                } else {
                    output.failAuthentication();
                }
            } else {
                output.continueAuthentication();
            }
        });
        // The listener is supplied through a lambda, so each call of the supplier builds a new
        // listener object.
        services.getEventRegistry().setClientLifecycleEventListener(() -> new ClientLifecycleEventListener() {
            @Override
            public void onConnect(final String clientId) {
                log.info("Example extension: client " + clientId + " connected.");
            }

            @Override
            public void onDisconnect(final String clientId) {
                log.info("Example extension: client " + clientId + " disconnected.");
            }
        });
        // Fetched once, so the consumer that sends and the callback that answers use the same
        // messaging service.
        final ClusterMessagingService messaging = services.getClusterMessagingService();
        // Every publish matching "example/#" is logged with its payload decoded as UTF-8, whatever
        // the rest of its topic is.
        services.getConsumerService().addConsumer("example", (input, output) -> {
            final String topic = input.getPublish().getTopic();
            log.info("Example extension consumed on " + topic + ": " + new String(input.getPublish().getPayload(), StandardCharsets.UTF_8));
            if (topic.startsWith("example/node/")) {
                // The text after the prefix names the target node, for example "example/node/n1"
                // sends the payload to "n1". On success the reply bytes are logged as text; on
                // failure the failure itself is logged.
                messaging.send(topic.substring("example/node/".length()), input.getPublish().getPayload()).whenComplete((answer, failure) ->
                        log.info("Example extension: " + (failure == null ? "answer " + new String(answer, StandardCharsets.UTF_8) : "no answer: " + failure)));
            }
        }).addTopicFilter("example/#");
        // The bytes returned here are the reply that the sending node's whenComplete handler logs
        // as "answer hello back".
        messaging.setCallback((sender, message) -> {
            log.info("Example extension: node " + sender + " says " + new String(message, StandardCharsets.UTF_8));
            return "hello back".getBytes(StandardCharsets.UTF_8);
        });
    }

    @Override
    public void stop() {
        log.info("Example extension stopped.");
    }

    /**
     * A page with one line, in the menu as "Example".
     */
    static class ExampleView implements ExtensionView {

        @Override
        public Resource getIcon() {
            return VaadinIcons.PUZZLE_PIECE;
        }

        @Override
        public String getTitle() {
            return "Example extension";
        }

        @Override
        public String getMenuTitle() {
            return "Example";
        }

        @Override
        public String getUrl() {
            return "example";
        }

        @Override
        public String getSelectedUrl() {
            return "example";
        }

        /**
         * Ties the page to the permission added in start, so only logins holding it can open the
         * page.
         */
        @Override
        public String getPermissionId() {
            return PERMISSION;
        }

        @Override
        public boolean hasMenuEntry() {
            return true;
        }

        /**
         * A new Page is built on each call rather than one being reused.
         */
        @Override
        public View getView() {
            return new Page();
        }

        @Override
        public String getCss() {
            return null;
        }
    }

    /**
     * Serves as a Vaadin layout and as a navigator View at once, so the returned object can be
     * shown directly.
     */
    static class Page extends VerticalLayout implements View {

        Page() {
            addComponent(new Label("Hello from the example extension."));
        }

    }
}

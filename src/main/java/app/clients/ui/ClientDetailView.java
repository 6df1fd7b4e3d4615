/*
 * Shows one client's details. enter decodes the URL parameter into clientId before calling
 * super.enter, so the field is set before the frame's own handling runs; mayOpen refuses an absent
 * or empty id. fill starts an asynchronous load through ClientDetailService and shows a
 * placeholder. The callback replaces it inside ui.access, with either an error text or what show
 * builds: action buttons, three info panels and, when permitted, the plain and shared subscription
 * lists.
 */
package app.clients.ui;

import annotation.NotNull2;
import annotation.Nullable2;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.executor.BackgroundExecutor;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import app.packet.HeaderBar;
import app.ui.buttons.AddSubscriptionButton;
import app.ui.buttons.RemoveSubscriptionButton;
import app.view.FrameView;
import client.ClientService;
import client.model.ClientDetailService;
import client.model.ClientDetails;
import client.model.ClientSession;
import controlcenter.auth.PermissionChecks;
import controlcenter.listener.client.ClientDisconnectClickListener;
import controlcenter.listener.client.InvalidateSessionClickListener;
import store.RetainedStore;
import store.SharedSubscriptions;
import topic.Account;

import com.google.common.collect.ImmutableList;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

/**
 * The page of one client. Its URL parameter is the client id, base64url-encoded. The details come
 * from the node that owns the client's session and the node that holds its connection.
 */
public class ClientDetailView extends FrameView {

    private static final Logger log = LoggerFactory.getLogger(ClientDetailView.class);

    public static final String VIEW_NAME = "ClientDetail";
    /**
     * Null when the URL parameter is not valid base64url; it is set again on each enter, so
     * entering the view again replaces it.
     */
    @Nullable2
    private String clientId;
    @NotNull2
    private final ListeningExecutorService executor;
    @NotNull2
    private final ClientDetailService clientDetailService;
    @NotNull2
    private final ClientService clientService;
    @NotNull2
    private final SharedSubscriptions sharedSubscriptions;
    @NotNull2
    private final RetainedStore retainedStore;

    @Inject
    ClientDetailView(@NotNull2 final HeaderBar headerBar,
                     @NotNull2 final ContentLoader contentLoader,
                     @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
                     @NotNull2 final ControlCenterService2 controlCenterService,
                     @NotNull2 final ClientDetailService clientDetailService,
                     @NotNull2 final ClientService clientService,
                     @NotNull2 final SharedSubscriptions sharedSubscriptions,
                     @NotNull2 final RetainedStore retainedStore) {
        super(headerBar, contentLoader, executor, controlCenterService, VIEW_NAME, "Client Details");
        this.executor = executor;
        this.clientDetailService = clientDetailService;
        this.clientService = clientService;
        this.sharedSubscriptions = sharedSubscriptions;
        this.retainedStore = retainedStore;
    }

    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent event) {
        try {
            // Example: the parameter "YWJj" decodes to the client id "abc". Bytes that are not
            // valid UTF-8 still decode, with replacement characters, instead of failing.
            clientId = new String(BaseEncoding.base64Url().decode(event.getParameters()), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            // A null id makes mayOpen refuse the view instead of keeping the id of an earlier
            // visit.
            clientId = null;
        }
        super.enter(event);
    }

    /**
     * Also refused without a client id.
     */
    @Override
    protected boolean mayOpen(@NotNull2 final String username) {
        // An empty parameter decodes to an empty id, which the isEmpty check refuses.
        return PermissionChecks.hasClientDetailAccess(controlCenterService, username) && clientId != null && !clientId.isEmpty();
    }

    /**
     * Shows a loading message until the details come.
     */
    @Override
    protected void fill(@NotNull2 final VerticalLayout content) {
        // UI, username and id are captured now because the callback runs later on the executor, by
        // which time a later enter may have replaced clientId.
        final UI ui = getUI();
        final String username = getUsername(ui);
        final String id = clientId;
        content.addComponent(new Label("Loading the details of the client ..."));
        // The callback runs on the background executor, so every change to the layout goes through
        // ui.access, which applies it while holding the Vaadin session lock.
        Futures.addCallback(clientDetailService.getClientDetails(id), new FutureCallback<ClientDetails>() {
            @Override
            public void onSuccess(final ClientDetails details) {
                ui.access(() -> {
                    content.removeAllComponents();
                    show(content, details, id, new ViewContext(ui), username);
                });
            }

            @Override
            public void onFailure(final Throwable t) {
                // Logged only at debug level; the user sees a hint to reload.
                log.debug("The details of client {} could not be loaded.", id, t);
                ui.access(() -> {
                    content.removeAllComponents();
                    content.addComponent(new Label("The details of the client could not be loaded. Please reload the page to try again."));
                });
            }
        }, executor);
    }

    private void show(final VerticalLayout content, final ClientDetails details, final String id, final ViewContext context,
                      final String username) {
        final ClientSession session = details.getSession().getValue();
        // With no session, only the id and a notice are shown; no action buttons or panels are
        // built.
        if (session == null) {
            final Label unknown = new Label("No node knows a session of the client with this id.");
            unknown.setStyleName("hmq-key");
            content.addComponents(context.createExpandableText(false, "", id, null), unknown);
            return;
        }
        final UI ui = context.getUi();
        final HorizontalLayout actions = new CompactHorizontalLayout();
        actions.setSpacing(true);
        // Disconnect is offered only for a connected client; its listener is told whether the
        // session expiry interval is 0.
        if (session.isConnected()) {
            final Button disconnect = new Button("Disconnect", FontAwesome.STOP_CIRCLE_O);
            disconnect.setStyleName("hmq-content-button");
            disconnect.addClickListener(new ClientDisconnectClickListener(ui, id, session.getSessionExpiryInterval() == 0, true,
                    retainedStore));
            actions.addComponent(disconnect);
        }
        final Button removeSession = new Button("Remove Session", FontAwesome.TRASH);
        removeSession.setStyleName("hmq-content-button");
        // Remove Session is always offered and is told whether the client is connected.
        removeSession.addClickListener(new InvalidateSessionClickListener(ui, id, session.isConnected(), retainedStore));
        actions.addComponent(removeSession);

        final HorizontalLayout panels = new CompactHorizontalLayout();
        panels.setSpacing(true);
        panels.setStyleName("hmq-client-detail-panels");
        panels.addComponents(new SessionInfoPanel(session, context),
                new ConnectionInfoPanel(details, context, controlCenterService, username),
                new ClientInfoPanel(details, context, controlCenterService, username));
        content.addComponents(actions, panels);

        // Without this permission no subscription list is built. Each subscription goes to exactly
        // one list, according to whether SharedSubscriptions knows its topic, so that lookup runs
        // twice per subscription, once in each stream.
        if (PermissionChecks.canViewSubscription(controlCenterService, username)) {
            final ImmutableList<Account> subscriptions = details.getSessionInformation().getSubscriptions();
            content.addComponent(subscriptionsPanel(subscriptions.stream()
                    .filter(subscription -> sharedSubscriptions.getSharedSubscription(subscription.getTopic()) == null)
                    .collect(ImmutableList.toImmutableList()), id, context));
            final Label shared = new Label("Shared Subscriptions");
            shared.setStyleName("hmq-info-heading");
            content.addComponents(shared, new SharedSubscriptionsPanel(subscriptions.stream()
                    .filter(subscription -> sharedSubscriptions.getSharedSubscription(subscription.getTopic()) != null)
                    .collect(ImmutableList.toImmutableList()), id, clientService, sharedSubscriptions, context));
        }
    }

    /**
     * The client's subscriptions that are not shared, each with its button that removes it, and the
     * form that adds one.
     */
    private VerticalLayout subscriptionsPanel(final ImmutableList<Account> subscriptions, final String id, final ViewContext context) {
        final VerticalLayout panel = new CompactVerticalLayout();
        panel.setStyleName("hmq-client-subscriptions-table");
        final Label heading = new Label("Subscriptions");
        heading.setStyleName("hmq-info-heading");
        panel.addComponent(heading);
        // The notice does not end the method: the empty loop and the add form still follow, so an
        // empty list shows the notice above the form.
        if (subscriptions.isEmpty()) {
            panel.addComponent(new Label("The client has no subscriptions"));
        }
        for (final Account subscription : subscriptions) {
            final HorizontalLayout row = new CompactHorizontalLayout();
            row.setSpacing(true);
            row.setStyleName("hmq-client-subscriptions-table-row");
            final Label topic = new Label(subscription.getTopic());
            topic.setStyleName("hmq-value");
            row.addComponents(topic, new Label("QoS"), context.createQosLabel(subscription),
                    new RemoveSubscriptionButton(clientService, id, subscription.getTopic(), context.getUi()));
            panel.addComponent(row);
        }
        final TextField topicField = new TextField();
        topicField.setPlaceholder("Topic");
        topicField.setStyleName("hmq-round-input");
        // Starts at QoS 0 and cannot be cleared or typed into, so only the listed QoS options can
        // be chosen.
        final ComboBox<ViewContext.QosOption> qosCombo = new ComboBox<>();
        qosCombo.setItems(ViewContext.QosOption.values());
        qosCombo.setTextInputAllowed(false);
        qosCombo.setEmptySelectionAllowed(false);
        qosCombo.setValue(ViewContext.QosOption.QOS_0);
        // Starts empty; it is handed to the add button along with the field and the combo box, and
        // sits under the form row.
        final Label topicValidation = new Label();
        topicValidation.setStyleName("hmq-invalid-field");
        final HorizontalLayout add = new CompactHorizontalLayout();
        add.setSpacing(true);
        add.addComponents(topicField, qosCombo,
                new AddSubscriptionButton(qosCombo, clientService, topicField, null, id, topicValidation, null));
        panel.addComponents(add, topicValidation);
        return panel;
    }
}

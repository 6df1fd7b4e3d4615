/*
 * Builds the shared-subscriptions section of a client detail page. It shows a table with one row
 * per shared subscription of the client, followed by a form for adding a new one. Each Account in
 * the given list is matched by topic against the SharedSubscriptions store, and only the accounts
 * that match produce rows. Adding and removing are delegated to AddSubscriptionButton and
 * RemoveSubscriptionButton. Both receive the ClientService and the client id, and removal also
 * gets the UI captured in the constructor.
 */
package app.clients.ui;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import app.layout.CompactHorizontalLayout;
import app.ui.buttons.AddSubscriptionButton;
import app.ui.buttons.RemoveSubscriptionButton;

import topic.Account;
import client.ClientService;
import store.SharedSubscriptions;

import app.icons.ClientIcons;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SharedSubscriptionsPanel extends VerticalLayout {
    private final ClientService clientService;
    private final String clientId;
    private final List<Account> subscriptions;
    private final SharedSubscriptions sharedSubscriptions;
    private final ViewContext context;
    private final UI ui;

    SharedSubscriptionsPanel(
            List<Account> subscriptions,
            String clientId,
            ClientService clientService,
            SharedSubscriptions sharedSubscriptions,
            ViewContext context) {
        this.subscriptions = subscriptions;
        this.clientId = clientId;
        this.clientService = clientService;
        this.sharedSubscriptions = sharedSubscriptions;
        this.context = context;
        // Captured once, so every remove button built later in addSubscriptionRow gets the same UI
        // instance.
        this.ui = context.getUi();
        buildLayout();
    }

    private void buildLayout() {
        setSpacing(false);
        setMargin(false);
        // Created up front but added only when there are subscriptions; an empty list shows a note
        // instead, and the add form follows in both cases.
        final HorizontalLayout headingRow = new CompactHorizontalLayout();
        setStyleName("hmq-client-shared-subscriptions-table");
        if (subscriptions.isEmpty()) {
            addComponent(new Label("No shared subscriptions are available currently"));
        } else {
            headingRow.setSizeFull();
            headingRow.setStyleName("hmq-client-shared-subscriptions-table-head-row");
            headingRow.setSpacing(false);
            headingRow.setMargin(false);
            final Label newLabel = new Label();
            final Label topicLabel = new Label("Topic");
            final Label groupLabel = new Label("Shared Group");
            final Label qosLabel = new Label("QoS");
            final Label connectedLabel = new Label("Unsubscribe");
            headingRow.addComponents(newLabel, topicLabel, groupLabel, qosLabel, connectedLabel);
            // The five ratios sum to 1.0 and match those in addSubscriptionRow, so header cells
            // line up with the data columns.
            headingRow.setExpandRatio(newLabel, 0.05f);
            headingRow.setExpandRatio(topicLabel, 0.44f);
            headingRow.setExpandRatio(groupLabel, 0.27f);
            headingRow.setExpandRatio(qosLabel, 0.12f);
            headingRow.setExpandRatio(connectedLabel, 0.12f);
            addComponent(headingRow);
            // An account whose topic has no shared-subscription entry yields null and is left out.
            // The table can therefore have fewer rows than the list, or none at all under a
            // visible header.
            for (Account subscription : subscriptions) {
                SharedSubscriptions.SharedSubscription sharedSub =
                        sharedSubscriptions.getSharedSubscription(subscription.getTopic());
                if (sharedSub != null) {
                    addSubscriptionRow(sharedSub, subscription);
                }
            }
        }
        Label addLabel = new Label("Add Shared Subscription to Client");
        addLabel.setStyleName("hmq-key");
        final HorizontalLayout rowNew2 = new CompactHorizontalLayout();
        rowNew2.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        rowNew2.setStyleName("hmq-client-shared-subscriptions-add-new");
        rowNew2.setSpacing(false);
        rowNew2.setMargin(false);
        final TextField topicField = new TextField();
        topicField.setPlaceholder("Topic");
        topicField.setStyleName("hmq-round-input");
        final TextField groupField = new TextField();
        groupField.setPlaceholder("Shared Group");
        groupField.setStyleName("hmq-round-input");
        final ComboBox<ViewContext.QosOption> qosCombo = new ComboBox<>();
        // Only QoS 0 and 1 are offered; with text input and empty selection disabled and QoS 0
        // preset, the combo box always holds one of the two.
        qosCombo.setItems(
                new ViewContext.QosOption[]{ViewContext.QosOption.QOS_0, ViewContext.QosOption.QOS_1});
        qosCombo.setTextInputAllowed(false);
        qosCombo.setEmptySelectionAllowed(false);
        qosCombo.setValue(ViewContext.QosOption.QOS_0);
        qosCombo.setStyleName("hmq-content-combobox");
        // The two validation labels start empty and sit in their own row under the inputs; they
        // are handed to AddSubscriptionButton together with the fields, so their content is left
        // to that button.
        final Label topicValidation = new Label();
        topicValidation.setStyleName("hmq-invalid-field");
        topicValidation.addStyleName("hmq-client-detail-invalid-field ");
        topicValidation.setId("topic-validation-1");
        final Label groupValidation = new Label();
        groupValidation.setStyleName("hmq-invalid-field");
        groupValidation.addStyleName("hmq-client-detail-invalid-field ");
        groupValidation.setId("group-validation-0");
        final HorizontalLayout rowNew3 = new CompactHorizontalLayout();
        rowNew3.addComponents(topicValidation, groupValidation);
        rowNew3.setSizeFull();
        rowNew3.setStyleName("hmq-client-shared-subscriptions-add-new");
        rowNew3.setSpacing(false);
        rowNew3.setMargin(false);
        topicValidation.setWidth(99.0f, Sizeable.Unit.PERCENTAGE);
        // The button receives the field and combo components themselves, not their current values.
        Button addButton = new AddSubscriptionButton(qosCombo, clientService, topicField,
                groupField, clientId, topicValidation, groupValidation);
        rowNew2.addComponents(topicField, groupField, qosCombo, addButton);
        // The group field, combo box and button get fixed pixel widths, while the topic field gets
        // a percentage width of the full-width row.
        topicField.setWidth(99.0f, Sizeable.Unit.PERCENTAGE);
        groupField.setWidth(300.0f, Sizeable.Unit.PIXELS);
        qosCombo.setWidth(170.0f, Sizeable.Unit.PIXELS);
        addButton.setWidth(170.0f, Sizeable.Unit.PIXELS);
        // The empty Label puts a blank line between the table and the add form.
        addComponents(new Label(), addLabel, rowNew2, rowNew3);
    }

    /**
     * subscription supplies the displayed topic and group, while subscriber supplies the QoS label
     * and the topic used for removal.
     */
    private void addSubscriptionRow(
            SharedSubscriptions.SharedSubscription subscription, Account subscriber) {
        HorizontalLayout row = new CompactHorizontalLayout();
        row.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        row.setStyleName("hmq-client-shared-subscriptions-table-row");
        row.setSpacing(false);
        row.setMargin(false);
        final Label iconLabel = new Label();
        final Window topicWindow = context.createTextWindow("Topic", subscription.getTopic());
        final Window groupWindow = context.createTextWindow("Shared Group", subscription.getGroup());
        // The cut-off is 60 characters for the topic and 17 for the group, so a 70-character topic
        // shows 57 characters plus "..."; only longer values get a "(show more)" link to their
        // full-text window.
        final Component topicField = context.createExpandableText(subscription.getTopic().length() > 60, "(show more)",
                StringUtils.abbreviate(subscription.getTopic(), 60), topicWindow);
        final Component groupField = context.createExpandableText(subscription.getGroup().length() > 17, "(show more)",
                StringUtils.abbreviate(subscription.getGroup(), 17), groupWindow);
        final Label qosLabel = context.createQosLabel(subscriber);
        iconLabel.setIcon(ClientIcons.ICON);
        RemoveSubscriptionButton removeButton =
                new RemoveSubscriptionButton(clientService, clientId, subscriber.getTopic(), ui);
        row.addComponents(iconLabel, topicField, groupField, qosLabel, removeButton);
        row.setExpandRatio(iconLabel, 0.05f);
        row.setExpandRatio(topicField, 0.44f);
        row.setExpandRatio(groupField, 0.27f);
        row.setExpandRatio(qosLabel, 0.12f);
        row.setExpandRatio(removeButton, 0.12f);
        addComponent(row);
    }
}

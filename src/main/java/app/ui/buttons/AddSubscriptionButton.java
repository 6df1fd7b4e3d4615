package app.ui.buttons;

import annotation.Nullable;

import audit.AuditLog;
import app.clients.ui.ViewContext.QosOption;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import client.ClientService;

import mqtt.message.Qos;
import topic.Account;

import topic.TopicValidator;

/**
 * This Button adds a subscription (topic filter and qos) to a specific client.
 * If a shared group field is given, a shared subscription is added instead.
 */
public class AddSubscriptionButton extends Button {

    public AddSubscriptionButton(final ComboBox qosComboBox, final ClientService clientService,
                                 final TextField topicField, @Nullable final TextField sharedGroupField,
                                 final String clientId, final Label topicLabel, @Nullable final Label groupLabel) {

        super("Add Subscription");
        setIcon(FontAwesome.PLUS_CIRCLE);
        setStyleName("hmq-content-button");
        addClickListener(new ClickListener() {

            @Override
            public void buttonClick(final Button.ClickEvent event) {

                // QoS and topic are read when clicked, so the current field values are used.
                final Qos qos = QosOption.toQos((QosOption) qosComboBox.getValue());
                final String topic = topicField.getValue();

                // An invalid topic stops here: nothing is logged, no subscription is added and the
                // page is not reloaded.
                if (!validateTopicInput(topic, topicLabel, topicField)) {
                    return;
                }
                final UI ui = getUI();
                // A null shared group field means a plain subscription. Otherwise the group is
                // checked and the topic gets the shared prefix.
                if (sharedGroupField == null) {
                    final Account subscription = new Account(topic, qos);
                    // The audit entry is written before the add call, so it is recorded even if
                    // adding fails.
                    AuditLog.log(ui, "Added subscription with topic \"{}\" and qos {} for client with id \"{}\"", topic, qos.getValue(), clientId);
                    clientService.addSubscription(clientId, subscription);
                } else {
                    final String sharedGroup = sharedGroupField.getValue();
                    if (!validateSharedGroup(sharedGroupField, groupLabel, sharedGroup)) {
                        return;
                    }

                    // Example: group "g1" and topic "a/b" give "$share/g1/a/b". A '/' in the group
                    // would change where the topic starts.
                    final String topicWithSharedPrefix = "$share/" + sharedGroup + "/" + topic;
                    AuditLog.log(ui, "Added shared subscription with topic \"{}\" and qos {} for client with id \"{}\"", topicWithSharedPrefix, qos.getValue(), clientId);
                    final Account subscription = new Account(topicWithSharedPrefix, qos);
                    clientService.addSubscription(clientId, subscription);
                }

                // Reached only after the checks pass. Early returns keep the inputs on screen for
                // correction.
                ui.getPage().reload();
            }
        });
    }

    /**
     * Validates the input for the topic text field.
     *
     * @param topic the string value of the new topic input.
     * @param topicLabel the Label where to display errors occurring within the topic validation.
     * @param topicField the TextField topic input.
     * @return  true when the topic input is valid, otherwise false.
     */
    private boolean validateTopicInput(final String topic, final Label topicLabel, final TextField topicField) {
        // On failure the field is marked and focused. On success the marker and the error text are
        // cleared.
        if (!validateTopic(topic, topicLabel)) {
            topicField.addStyleName("hmq-invalid-input");
            topicField.focus();
            return false;
        } else {
            topicField.removeStyleName("hmq-invalid-input");
            topicLabel.setValue("");
        }
        return true;
    }

    /**
     * Validates the new shared group input if a group label is given.
     *
     * @param sharedGroupField the input textfield for the shared group
     * @param groupLabel a label to print possible input errors.
     * @param sharedGroup the value of the new shared group input.
     * @return true if no group label is given or the shared group is valid.
     */
    private boolean validateSharedGroup(final TextField sharedGroupField, final Label groupLabel,
                                        final String sharedGroup) {
        // Checks run only when a group label exists. Without one, any group passes, including an
        // empty one or one with '/'.
        if (groupLabel != null) {
            if (sharedGroup.isEmpty()) {
                groupLabel.setValue("Shared Group may not be empty !");
                sharedGroupField.addStyleName("hmq-invalid-input");
                sharedGroupField.focus();
                return false;
            } else if (sharedGroup.contains("/")) {
                groupLabel.setValue("Shared Group must not contain a '/' !");
                sharedGroupField.addStyleName("hmq-invalid-input");
                sharedGroupField.focus();
                return false;
            } else {
                sharedGroupField.removeStyleName("hmq-invalid-input");
            }
        }
        return true;
    }

    /**
     * Checks with the {@link TopicValidator} if the input of the topic textfield is a valid mqtt topic.
     *
     * @param topic the string value of the new topic inputfield.
     * @param topicLabel the label to print the errors in the validation process.
     * @return true if the topic is a valid mqtt topic.
     */
    private boolean validateTopic(final String topic, final Label topicLabel) {
        if (!TopicValidator.isValid(topic)) {
            topicLabel.setValue("Topic not valid !");
            return false;
        }
        return true;
    }
}

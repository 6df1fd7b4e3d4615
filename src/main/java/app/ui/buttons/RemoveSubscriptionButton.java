/*
 * Icon-only button whose click is handled entirely by an UnsubscribeClickListener given the client
 * service, client id, topic and UI; the button itself keeps no state.
 */
package app.ui.buttons;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import controlcenter.listener.client.UnsubscribeClickListener;

import client.ClientService;

/**
 * This Button removes a topic subscription of an specific mqtt client.
 */
public class RemoveSubscriptionButton extends Button {

    public RemoveSubscriptionButton(final ClientService clientService, final String clientId, final String topic, final UI ui) {
        addClickListener(new UnsubscribeClickListener(clientService, clientId, topic, ui));
        setIcon(FontAwesome.TIMES_CIRCLE);
        setStyleName("hmq-content-button-icon-only");
    }
}

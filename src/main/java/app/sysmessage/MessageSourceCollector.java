/*
 * Copies every notification from the injected ControlCenterServiceImpl2 into the caller's list.
 * collect and addSourceMessages behave the same, and both always return null.
 */
package app.sysmessage;

import alarm.Alarm;

import annotation.NotNull;
import annotation.Nullable;

import app.controlcenter2.ControlCenterServiceImpl2;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.List;

import javax.inject.Inject;

@LazySingleton
public class MessageSourceCollector implements MessageCollector<Void> {
    @NotNull
    private final ControlCenterServiceImpl2 messageSource;

    @Inject
    public MessageSourceCollector(@NotNull final ControlCenterServiceImpl2 messageSource) {
        this.messageSource = messageSource;
    }

    @Override
    @Nullable
    public Void collect(@NotNull final List<Alarm> messages) {
        return addSourceMessages(messages);
    }

    @Nullable
    public Void addSourceMessages(@NotNull final List<Alarm> messages) {
        // Appends without checking for entries already in the list, so calling twice on one list
        // adds the notifications twice.
        messages.addAll(messageSource.getNotifications());
        return null;
    }
}

package event;

import app.brabevex.BrabeVexType;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Keeps the listeners of the messages the node drops, per client and per shared subscription
 * group; the MQTT front end, where messages are dropped, tells them.
 */
@LazySingleton
public class EventHub {

    private final List<BiConsumer<String, BrabeVexType>> clientDropListeners = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<String, BrabeVexType>> groupDropListeners = new CopyOnWriteArrayList<>();

    /**
     * @param listener gets the client id and the reason of each message dropped for a client.
     */
    public void addClientDropListener(final BiConsumer<String, BrabeVexType> listener) {
        clientDropListeners.add(listener);
    }

    /**
     * @param listener gets the group and the reason of each message dropped for a shared
     *                 subscription group.
     */
    public void addGroupDropListener(final BiConsumer<String, BrabeVexType> listener) {
        groupDropListeners.add(listener);
    }
}

package session;

import com.google.common.util.concurrent.ListenableFuture;
import io.netty.channel.Channel;
import message.ConnectMessage;

/**
 * The sessions of the MQTT clients that connect to this node: the network front end hands each
 * CONNECT, DISCONNECT and closed connection to it.
 */
public interface ClientSessionStore {

    /**
     * Registers the client's connection and tells the owner of its client id.
     *
     * @return whether the client's session was present.
     */
    ListenableFuture<Boolean> connect(Channel channel, ConnectMessage connect);

    /**
     * The client sent DISCONNECT, which may set a new session expiry interval (seconds).
     */
    void disconnect(Channel channel, Long sessionExpiryInterval);

    /**
     * The client's connection closed.
     */
    void closed(Channel channel);
}

package response;

import annotation.NotNull2;

import app.cluster.transport.ClusterCommunicationService;
import serialization.ObjectCodec;

import com.google.common.base.Preconditions;

import org.jgroups.blocks.Response;

/**
 * The ChannelResponder class is used to respond to the
 * message originator through the JGroups Channel.
 *
 */
public class ChannelResponder implements ResponseListener {
    private final ObjectCodec codec;
    private final ClusterCommunicationService connection;
    private final Response transport;


    /**
     * Constructs a ChannelResponder with the specified values.
     *
     * @param codec the ObjectCodec used to serialize the
     *     response message.
     * @param connection the cluster transport.
     * @param transport the response object used to respond
     *     to the message originator over the channel.
     */
    public ChannelResponder(final ObjectCodec codec,
                            final ClusterCommunicationService connection,
                            final Response transport) {
        this.codec = codec;
        this.connection = connection;
        this.transport = transport;
    }


    /*
     * From ResponseListener
     */

    @Override
    public <R> void respond(@NotNull2 final ResponseStatus code,
                            final R payload,
                            final int errorCode) {
        Preconditions.checkNotNull(code,
                                   "response code must not be null.");
        // The channel must exist even while disconnected, because the catch block below
        // dereferences it.
        Preconditions.checkState(this.connection.getChannel() != null,
                                 "jChannel must not be null");

        // Ignore error if it's from a closing channel
        if (this.connection.isConnected()) {
            // The channel can close between the isConnected check and the send. That race surfaces
            // as an IllegalStateException.
            try {
                // The false flag marks the reply as a normal result, not an exception. Failures
                // travel inside the ResponseMessage instead.
                this.transport.send(this.codec.serializeTyped(new ResponseMessage<R>(code, payload, errorCode)),
                                    false);
            } catch (IllegalStateException ex) {
                // The exception is swallowed only when the channel is closed or disconnected. Any
                // other IllegalStateException still propagates.
                if (this.connection.getChannel().isClosed()
                    || !this.connection.isConnected()) {
                    // Ignore
                } else {
                    throw ex;
                }
            }
        }
    }


    @Override
    public <R> void respond(@NotNull2 final ResponseStatus code,
                            final R payload) {
        Preconditions.checkNotNull(code,
                                   "response code must not be null.");
        Preconditions.checkState(this.connection.getChannel() != null,
                                 "jChannel must not be null");

        // Ignore error if it's from a closing channel
        if (this.connection.isConnected()) {
            try {
                // This works like the overload above without an error code, so the receiver
                // decodes errorCode as 0.
                this.transport.send(this.codec.serializeTyped(new ResponseMessage<R>(code, payload)), false);
            } catch (IllegalStateException ex) {
                if (this.connection.getChannel().isClosed()
                    || !this.connection.isConnected()) {
                    // Ignore
                } else {
                    throw ex;
                }
            }
        }
    }

    @Override
    public void respond(@NotNull2 final ResponseStatus code) {
        Preconditions.checkNotNull(code,
                                   "response code must not be null.");
        Preconditions.checkState(this.connection.getChannel() != null,
                                 "jChannel must not be null");

        // Ignore error if it's from a closing channel
        if (this.connection.isConnected()) {
            try {
                // This reply is the bare status from serializeCode, not wrapped in a
                // ResponseMessage.
                this.transport.send(this.codec.serializeCode(code), false);
            } catch (IllegalStateException ex) {
                if (this.connection.getChannel().isClosed()
                    || !this.connection.isConnected()) {
                    // Ignore
                } else {
                    throw ex;
                }
            }
        }
    }


    @Override
    public <R> void respondOk(final R payload) {
        // No null check on the status is needed here, since it is always OK.
        Preconditions.checkState(this.connection.getChannel() != null,
                                 "jChannel must not be null");

        // Ignore error if it's from a closing channel
        if (this.connection.isConnected()) {
            try {
                this.transport.send(this.codec.serializeTyped(new ResponseMessage<R>(ResponseStatus.OK, payload)),
                                    false);
            } catch (IllegalStateException ex) {
                if (this.connection.getChannel().isClosed()
                    || !this.connection.isConnected()) {
                    // Ignore
                } else {
                    throw ex;
                }
            }
        }
    }


    @Override
    public void acknowledge() {
        Preconditions.checkState(this.connection.getChannel() != null,
                                 "jChannel must not be null");

        // Ignore error if it's from a closing channel
        if (this.connection.isConnected()) {
            try {
                // Sends the same bytes as respond(ResponseStatus.OK): a bare OK code with no
                // ResponseMessage.
                this.transport.send(this.codec.serializeCode(ResponseStatus.OK), false);
            } catch (IllegalStateException ex) {
                if (this.connection.getChannel().isClosed()
                    || !this.connection.isConnected()) {
                    // Ignore
                } else {
                    throw ex;
                }
            }
        }
    }


    public Response getTransport() {
        return transport;
    }
}

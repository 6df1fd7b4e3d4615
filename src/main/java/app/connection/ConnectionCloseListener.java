package app.connection;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

/**
 * A connection close listener that decrements a {@link ConnectionCounter} when connections are closed.
 */
class ConnectionCloseListener implements ChannelFutureListener
{
    /**
     * The counter is shared with the handler that increments it, so every decrement here matches
     * one counted connection.
     */
    private final ConnectionCounter connectionCounter;

    ConnectionCloseListener(final ConnectionCounter connectionCounter)
    {
        this.connectionCounter = connectionCounter;
    }

    public void onChannelClosed(final ChannelFuture channelFuture)
    {
        connectionCounter.decrement();
    }

    @Override
    public void operationComplete(final ChannelFuture future)
    {
        // Added only to channel close futures, so each completion lowers the count by one.
        onChannelClosed(future);
    }
}

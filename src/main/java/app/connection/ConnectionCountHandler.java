package app.connection;

import message.ConnectMessage;

import metrics.NettyMetrics;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance serves every pipeline, so it holds no per-channel state. The single close
 * listener it reuses carries only the counter.
 */
@Singleton
@ChannelHandler.Sharable
public class ConnectionCountHandler extends ChannelInboundHandlerAdapter
{
    private final ConnectionCounter connectionCounter;
    private final NettyMetrics connectionMetric;

    private final ConnectionCloseListener closeListener;

    @Inject
    public ConnectionCountHandler(final ConnectionCounter connectionCounter, final NettyMetrics connectionMetric)
    {
        this.connectionCounter = connectionCounter;
        this.connectionMetric = connectionMetric;
        this.closeListener = new ConnectionCloseListener(connectionCounter);
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception
    {
        // A connection is counted when its ConnectMessage is read. The listeners added to the close
        // future undo the count when the channel closes, and then set the metric to it.
        if (msg instanceof ConnectMessage)
        {
            connectionCounter.increment();
            connectionMetric.getConnectionCount().update(connectionCounter.getCount());
            ctx.channel().closeFuture().addListener(closeListener)
                    .addListener(future -> connectionMetric.getConnectionCount().update(connectionCounter.getCount()));
        }
        // Every message is passed on, counted or not, so later handlers still receive it.
        super.channelRead(ctx, msg);
    }
}

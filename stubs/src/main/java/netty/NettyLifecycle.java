package netty;

import com.hivemq.bootstrap.netty.NettyConfiguration;
import config.ConfigReader;
import handler.HandlerFactory;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.net.InetSocketAddress;

/**
 * Stand-in for the broker's MQTT network front end, which is not part of this code base: starts
 * and stops its MQTT server on the address and port of the settings {@code mqtt.bind-address} and
 * {@code mqtt.port} (0 takes a free port).
 */
@Singleton
public class NettyLifecycle {

    private static final Logger log = LoggerFactory.getLogger(NettyLifecycle.class);

    private final NettyConfiguration configuration;
    private final HandlerFactory handlerFactory;
    private final ConfigReader configReader;
    private volatile Channel serverChannel;

    @Inject
    public NettyLifecycle(final NettyConfiguration configuration, final HandlerFactory handlerFactory,
                          final ConfigReader configReader) {
        this.configuration = configuration;
        this.handlerFactory = handlerFactory;
        this.configReader = configReader;
    }

    public void start() throws InterruptedException {
        serverChannel = new ServerBootstrap()
                .group(configuration.getParentEventLoopGroup(), configuration.getChildEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(handlerFactory)
                .bind(configReader.getProperty("mqtt.bind-address"), configReader.getInt("mqtt.port")).sync().channel();
        log.info("MQTT listener started on {}", serverChannel.localAddress());
    }

    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public void stop() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        configuration.getParentEventLoopGroup().shutdownGracefully();
        configuration.getChildEventLoopGroup().shutdownGracefully();
    }
}

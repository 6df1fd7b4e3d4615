package com.hivemq.bootstrap.netty;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import javax.inject.Singleton;

/**
 * Stand-in for the broker's MQTT network front end, which is not part of this code base: the event
 * loops of its Netty server.
 */
@Singleton
public class NettyConfiguration {

    private final EventLoopGroup parentEventLoopGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup childEventLoopGroup = new NioEventLoopGroup();

    public EventLoopGroup getParentEventLoopGroup() {
        return parentEventLoopGroup;
    }

    public EventLoopGroup getChildEventLoopGroup() {
        return childEventLoopGroup;
    }
}

/*
 * Holds the UDP transport settings between nodes. The bind and external address and port go to
 * TransportConfig, while the multicast flag, group address and port are kept here. The getters
 * return the values unchanged, and the transport type is always UDP.
 */
package udp;

import annotation.NotNull2;
import annotation.Nullable2;
import transport.TransportConfig;

/**
 * UDP between the nodes, sending to all of them by IP multicast when it is enabled.
 */
public class UdpConfig extends TransportConfig {

    /**
     * The multicast address and port are stored even when this flag is false.
     */
    private final boolean multicastEnabled;
    @NotNull2 private final String multicastAddress;
    private final int multicastPort;

    public UdpConfig(@NotNull2 final String bindAddress, final int bindPort, @Nullable2 final String externalAddress,
                     final int externalPort, final boolean multicastEnabled, @NotNull2 final String multicastAddress,
                     final int multicastPort) {
        super(bindAddress, bindPort, externalAddress, externalPort);
        this.multicastEnabled = multicastEnabled;
        this.multicastAddress = multicastAddress;
        this.multicastPort = multicastPort;
    }

    @NotNull2
    @Override
    public TransportType getTransportType() {
        return TransportType.UDP;
    }

    public boolean isMulticastEnabled() {
        return multicastEnabled;
    }

    @NotNull2
    public String getMulticastAddress() {
        return multicastAddress;
    }

    public int getMulticastPort() {
        return multicastPort;
    }
}

package transport;

import annotation.NotNull2;
import annotation.Nullable2;

/**
 * The transport between the nodes of the cluster: where this node listens and, behind a NAT, the
 * address and port the other nodes reach it at.
 */
public abstract class TransportConfig {

    public enum TransportType {
        TCP,
        UDP
    }

    @NotNull2 private final String bindAddress;
    private final int bindPort;
    @Nullable2 private final String externalAddress;
    private final int externalPort;

    protected TransportConfig(@NotNull2 final String bindAddress, final int bindPort,
                              @Nullable2 final String externalAddress, final int externalPort) {
        this.bindAddress = bindAddress;
        this.bindPort = bindPort;
        this.externalAddress = externalAddress;
        this.externalPort = externalPort;
    }

    @NotNull2
    public abstract TransportType getTransportType();

    @NotNull2
    public String getBindAddress() {
        return bindAddress;
    }

    public int getBindPort() {
        return bindPort;
    }

    /**
     * @return the address the other nodes reach this node at, or null if it is the bind address.
     */
    @Nullable2
    public String getExternalAddress() {
        return externalAddress;
    }

    /**
     * @return the port the other nodes reach this node at, or 0 if it is the bind port.
     */
    public int getExternalPort() {
        return externalPort;
    }
}

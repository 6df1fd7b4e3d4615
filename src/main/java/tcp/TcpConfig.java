package tcp;

import annotation.NotNull2;
import annotation.Nullable2;
import app.cluster.transport.SslConfiguration;
import transport.TransportConfig;

/**
 * TCP between the nodes, with TLS when an SSL configuration is given.
 */
public class TcpConfig extends TransportConfig {

    @Nullable2 private final SslConfiguration sslConfiguration;

    public TcpConfig(@NotNull2 final String bindAddress, final int bindPort, @Nullable2 final String externalAddress,
                     final int externalPort, @Nullable2 final SslConfiguration sslConfiguration) {
        super(bindAddress, bindPort, externalAddress, externalPort);
        this.sslConfiguration = sslConfiguration;
    }

    @NotNull2
    @Override
    public TransportType getTransportType() {
        return TransportType.TCP;
    }

    public boolean isTlsEnabled() {
        return sslConfiguration != null;
    }

    /**
     * @return the TLS settings, or null if TLS is off.
     */
    @Nullable2
    public SslConfiguration getSslConfiguration() {
        return sslConfiguration;
    }
}

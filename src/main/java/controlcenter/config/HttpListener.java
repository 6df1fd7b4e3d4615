/*
 * Holds the port and bind address of one HTTP listener, unchanged after construction.
 */
package controlcenter.config;

import annotation.NotNull;
import com.google.common.base.Preconditions;

/**
 * One HTTP listener of the Control Center.
 */
public class HttpListener {

    private final int port;
    private final String bindAddress;

    public HttpListener(final int port, final @NotNull String bindAddress) {
        // A null bind address fails construction with a NullPointerException carrying this
        // message.
        Preconditions.checkNotNull(bindAddress, "Bindaddress must not be null");
        this.port = port;
        this.bindAddress = bindAddress;
    }

    public int getPort() {
        return port;
    }

    public String getBindAddress() {
        return bindAddress;
    }
}

package model;

/**
 * The operating system's network statistics: open connections and retransmissions of TCP and UDP.
 */
public class SystemStats {

    private long tcpCons;
    private long tcpRetrans;
    private long udpCons;
    private long udpRetrans;

    public void setTcpCons(final long tcpCons) {
        this.tcpCons = tcpCons;
    }

    public void setTcpRetrans(final long tcpRetrans) {
        this.tcpRetrans = tcpRetrans;
    }

    public void setUdpCons(final long udpCons) {
        this.udpCons = udpCons;
    }

    public void setUdpRetrans(final long udpRetrans) {
        this.udpRetrans = udpRetrans;
    }
}

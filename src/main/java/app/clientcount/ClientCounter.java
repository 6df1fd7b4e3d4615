package app.clientcount;

import app.license.LicenseCheckInfo;

import java.util.Map;

/**
 * Counts the clients of the cluster from the licence information of its nodes.
 */
public final class ClientCounter {

    private ClientCounter() {
    }

    /**
     * @param nodeGroups the licence information of each node, by node id.
     * @return the sum of the connections the nodes reported.
     */
    public static int countClients(final Map<String, LicenseCheckInfo> nodeGroups) {
        int count = 0;
        for (final LicenseCheckInfo info : nodeGroups.values()) {
            count += info.getConnectionLimit();
        }
        return count;
    }
}

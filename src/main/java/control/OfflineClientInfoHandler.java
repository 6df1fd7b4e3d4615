/*
 * Collects the client infos of the requested type from the retained store and keeps only those
 * whose client id the cluster config maps to this node's id. The kept entries are wrapped in a
 * ClientInfoList and sent as an ok reply. Any exception during lookup, ownership check or reply
 * leads to a logged error and a FAILED reply.
 */
package control;

import app.request.RequestReceiver;
import client.model.ClientInfo;
import client.model.ClientInfoList;
import client.request.OfflineClientInformationRequest;
import com.google.common.collect.ImmutableSet;
import annotation.NotNull2;
import store.RetainedStore;
import config.ClusterConfiguration;
import cluster.ClusterConfig;
import qualifier.ClusterConfigQualifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import response.ResponseListener;
import response.ResponseStatus;

import javax.inject.Inject;

public class OfflineClientInfoHandler implements RequestReceiver<OfflineClientInformationRequest> {

    private static final Logger logger = LoggerFactory.getLogger(OfflineClientInfoHandler.class);

    private final RetainedStore clientSessionLookup;
    /**
     * Only getOwner is used, to map a client id to the id of the node that owns it.
     */
    private final ClusterConfig clientIdMapper;
    /**
     * Supplies this node's id for the ownership comparison.
     */
    private final ClusterConfiguration nodeIdProvider;

    @Inject
    public OfflineClientInfoHandler(final RetainedStore clientSessionLookup,
                                    @ClusterConfigQualifier final ClusterConfig clusterConfig,
                                    final ClusterConfiguration nodeIdProvider) {
        this.clientSessionLookup = clientSessionLookup;
        this.clientIdMapper = clusterConfig;
        this.nodeIdProvider = nodeIdProvider;
    }

    @Override
    public void receive(@NotNull2 final OfflineClientInformationRequest request,
                       @NotNull2 final ResponseListener responseListener, @NotNull2 final String senderId) {
        try {
            // The immutable set drops duplicates, so equal ClientInfo values returned twice are
            // sent once, in first-seen order.
            final ImmutableSet.Builder<ClientInfo> offlineClientsBuilder = ImmutableSet.builder();
            for (final ClientInfo info : clientSessionLookup.findClients(request.getInfoType())) {
                // Ownership is decided by string equality. If this node's id is "n1", a client
                // owned by "n1" is kept and one owned by "n2" is skipped. A null owner throws
                // here, and the catch turns that into a FAILED reply.
                if (clientIdMapper.getOwner(info.getClientId()).equals(nodeIdProvider.getNodeId())) {
                    offlineClientsBuilder.add(info);
                }
            }
            // When no entry matches, the reply is still ok, carrying an empty list.
            final ClientInfoList offlineClients = new ClientInfoList(offlineClientsBuilder.build());
            responseListener.respondOk(offlineClients);
        } catch (final Exception e) {
            logger.error("Exception in offline client information request.", e);
            responseListener.respond(ResponseStatus.FAILED);
        }

    }
}

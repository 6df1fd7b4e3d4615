/*
 * Wires the session layer into the injector. One client session store implementation stands behind
 * three interfaces, a client service is bound to its implementation, and each kind of session
 * request is mapped to the handler that receives it. Guice reads configure once, when it builds
 * the injector, so these bindings are fixed from then on.
 */
package session;

import client.ClientService;
import client.ClientServiceImpl;
import client.request.ClientConnectedRequest;
import client.request.ClientDisconnectedRequest;
import client.request.ClientSessionGetRequest;
import client.request.ClientSessionPutAllRequest;
import client.request.ClientSessionReplicationRequest;
import client.request.ClientSessionSetTTLRequest;
import client.request.ClientTakeoverRequest;
import client.request.ForceClientDisconnectRequest;
import client.request.MissingSessionsRequest;
import client.request.OfflineClientInformationRequest;
import client.request.OnlineClientInformationRequest;
import client.request.SessionsExistRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import control.ClientConnectedHandler;
import control.ClientDisconnectedHandler;
import control.ClientSessionGetHandler;
import control.ClientSessionPutAllHandler;
import control.ClientSessionReplicationHandler;
import control.ClientSessionSetTTLHandler;
import control.ClientTakeoverHandler;
import control.ForcedDisconnectHandler;
import control.MissingSessionReceiver;
import control.OfflineClientInfoHandler;
import control.OnlineClientInfoHandler;
import control.SessionsExistHandler;
import core.RequestReceiverModule;
import limit.LimitProvider;
import store.RetainedStore;

/**
 * The sessions of the MQTT clients: the store that the network front end hands them to, the
 * service that subscribes them, and the receivers of the requests about them.
 */
public class SessionModule extends RequestReceiverModule {

    @Override
    protected void configure() {
        // The implementation carries the scope. The interface bindings below link to this binding,
        // so all three are served by the instance this scope provides rather than each building a
        // store of its own.
        bind(ClientSessionStoreImpl.class).in(LazySingleton.class);
        bind(ClientSessionStore.class).to(ClientSessionStoreImpl.class);
        bind(LimitProvider.class).to(ClientSessionStoreImpl.class);
        bind(RetainedStore.class).to(ClientSessionStoreImpl.class);
        // No scope is given here, so any scope comes from the implementation class itself.
        bind(ClientService.class).to(ClientServiceImpl.class);

        // Each request class is a key in the receivers map inherited from the parent module, and
        // its value is the handler class that the injector builds to receive requests of that
        // class.
        receivers().addBinding(ClientConnectedRequest.class).to(ClientConnectedHandler.class);
        receivers().addBinding(ClientDisconnectedRequest.class).to(ClientDisconnectedHandler.class);
        receivers().addBinding(ClientSessionSetTTLRequest.class).to(ClientSessionSetTTLHandler.class);
        receivers().addBinding(ClientSessionGetRequest.class).to(ClientSessionGetHandler.class);
        receivers().addBinding(ClientSessionReplicationRequest.class).to(ClientSessionReplicationHandler.class);
        receivers().addBinding(ClientSessionPutAllRequest.class).to(ClientSessionPutAllHandler.class);
        receivers().addBinding(ClientTakeoverRequest.class).to(ClientTakeoverHandler.class);
        receivers().addBinding(ForceClientDisconnectRequest.class).to(ForcedDisconnectHandler.class);
        receivers().addBinding(OnlineClientInformationRequest.class).to(OnlineClientInfoHandler.class);
        receivers().addBinding(OfflineClientInformationRequest.class).to(OfflineClientInfoHandler.class);
        receivers().addBinding(SessionsExistRequest.class).to(SessionsExistHandler.class);
        receivers().addBinding(MissingSessionsRequest.class).to(MissingSessionReceiver.class);
    }
}

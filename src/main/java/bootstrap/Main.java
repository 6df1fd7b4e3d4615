/*
 * Boots a node from a configuration folder. It reads the optional properties file and config.xml,
 * builds the core injector from all feature modules, and starts the cluster. It then builds a
 * second injector for the network layer on top of the first, starts the listener, and, if the
 * Control Center is enabled, starts an embedded Jetty server. stop undoes these steps in reverse
 * order, leaving the cluster until last.
 */
package bootstrap;

import app.clients.ClientDetailModule;
import app.cluster.transport.ClusterModule;
import app.cluster.transport.ClusterStart;
import app.controlcenter.AppServletModule;
import app.core.CoreModule;
import app.dropped.DroppedMessagesModule;
import app.executor.ExecutorModule;
import app.publish.PublishModule;
import app.replication.SubscriptionModule;
import app.retained.RetainedModule;
import app.topictree.TopicTreeModule;
import app.wiring.ServiceBindingModule;
import backup.BackupModule;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;
import com.hivemq.configuration.entity.NodeEntity;
import com.hivemq.configuration.entity.controlcenter.ControlCenterEntity;
import com.hivemq.configuration.entity.controlcenter.HttpListenerEntity;
import com.hivemq.configuration.entity.controlcenter.HttpsListenerEntity;
import com.hivemq.configuration.entity.controlcenter.UserEntity;
import config.ConfigReader;
import controlcenter.config.ControlCenterConfigurationImpl;
import controlcenter.config.HttpListener;
import controlcenter.config.HttpsListener;
import controlcenter.config.User;
import dashboard.DashboardModule;
import events.client.ClientEventsModule;
import extension.ExtensionModule;
import netty.NettyLifecycle;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import queue.QueueModule;
import service.Service;
import session.SessionModule;
import shutdown.ShutdownHooks;
import trace.TraceModule;
import ui.scope.UiScopeModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import javax.servlet.DispatcherType;
import javax.xml.bind.JAXB;

/**
 * Starts a node from its configuration folder: {@code config.xml} and, if present,
 * {@code node.properties}.
 */
public final class Main {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * The network injector is built from the core one. Both are kept so that stop can reach the
     * services in each.
     */
    private final Injector injector;
    private final Injector network;
    private final Server server;

    private Main(final Injector injector, final Injector network, final Server server) {
        this.injector = injector;
        this.network = network;
        this.server = server;
    }

    public static void main(final String[] args) throws Exception {
        // Without an argument, conf/node1 is used, relative to the working directory. The shutdown
        // hook calls stop when the JVM exits, and Jetty relies on it because its own
        // stop-at-shutdown is turned off.
        final Main node = start(Paths.get(args.length > 0 ? args[0] : "conf/node1"));
        Runtime.getRuntime().addShutdownHook(new Thread(node::stop, "shutdown"));
    }

    /**
     * Reads the configuration, builds the injector and starts the Control Center's listeners.
     */
    public static Main start(final Path folder) throws Exception {
        final Path properties = folder.resolve("node.properties");
        // Without node.properties, the reader is built without a file.
        final ConfigReader configReader = Files.exists(properties) ? new ConfigReader(properties) : new ConfigReader();
        // JAXB maps config.xml onto the entity classes. A missing or malformed file throws, and
        // the node does not start.
        final NodeEntity nodeEntity = JAXB.unmarshal(folder.resolve("config.xml").toFile(), NodeEntity.class);
        final ControlCenterConfigurationImpl controlCenter = controlCenter(nodeEntity.getControlCenter());

        final MetricRegistry metricRegistry = new MetricRegistry();
        // All feature modules share one injector, so bindings such as the backup receivers reach
        // the request machinery. Guice ignores module order, but a duplicate binding makes
        // creation fail.
        final Injector injector = Guice.createInjector(new CoreModule(), new UiScopeModule(), new ExecutorModule(),
                new AppServletModule(), new StartModule(configReader, metricRegistry, controlCenter),
                new ClusterModule(nodeEntity.getCluster()), new SessionModule(), new ClientEventsModule(), new ExtensionModule(),
                new TopicTreeModule(), new SubscriptionModule(), new RetainedModule(),
                new QueueModule(), new PublishModule(), new DashboardModule(), new ClientDetailModule(),
                new BackupModule(), new TraceModule(), new DroppedMessagesModule());
        // The cluster starts before the network listener is built and started.
        injector.getInstance(ClusterStart.class).start();
        // The network modules get the core injector and the shared metric registry, so the
        // listener stack can use core services and report into the same metrics.
        final Injector network = Guice.createInjector(new ServiceBindingModule(metricRegistry, injector), new NetworkModule(injector));
        network.getInstance(NettyLifecycle.class).start();

        final Server server = new Server();
        // When the Control Center is disabled, the server is created but never started, and stop
        // still calls server.stop on it.
        if (controlCenter.isEnabled()) {
            for (final HttpListener listener : controlCenter.getHttpListeners()) {
                // A null TLS factory gives a plain HTTP connector.
                server.addConnector(connector(server, listener.getBindAddress(), listener.getPort(), null));
            }
            for (final HttpsListener listener : controlCenter.getHttpsListeners()) {
                final SslContextFactory.Server tls = new SslContextFactory.Server();
                tls.setKeyStorePath(listener.getKeystorePath());
                tls.setKeyStorePassword(listener.getKeystorePassword());
                tls.setKeyManagerPassword(listener.getPrivateKeyPassword());
                // An empty list keeps Jetty's default protocols; only a non-empty list restricts
                // them. The cipher suites below follow the same rule.
                if (!listener.getProtocols().isEmpty()) {
                    tls.setIncludeProtocols(listener.getProtocols().toArray(new String[0]));
                }
                if (!listener.getCipherSuites().isEmpty()) {
                    tls.setIncludeCipherSuites(listener.getCipherSuites().toArray(new String[0]));
                }
                server.addConnector(connector(server, listener.getBindAddress(), listener.getPort(), tls));
            }
            final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            // The Guice filter covers every path and dispatcher type and routes requests to the
            // servlets bound in the injector. Async support is on so that async requests can pass
            // through it.
            final FilterHolder guiceFilter = new FilterHolder(injector.getInstance(GuiceFilter.class));
            guiceFilter.setAsyncSupported(true);
            context.addFilter(guiceFilter, "/*", EnumSet.allOf(DispatcherType.class));
            // The default servlet at / serves whatever no bound servlet takes. It also allows
            // async, since Jetty needs every filter and servlet on an async path to support it.
            final ServletHolder fallback = new ServletHolder(DefaultServlet.class);
            fallback.setAsyncSupported(true);
            context.addServlet(fallback, "/");
            server.setHandler(context);
            // The node's own shutdown hook stops the server through stop, so Jetty registers no
            // hook of its own.
            server.setStopAtShutdown(false);
            server.start();
            log.info("Control Center started on {}", (Object) server.getURI());
        }
        return new Main(injector, network, server);
    }

    private static ServerConnector connector(final Server server, final String host, final int port, final SslContextFactory.Server tls) {
        // For TLS, the connector runs the SSL layer first and passes the decrypted bytes to the
        // HTTP/1.1 factory named by "http/1.1".
        final ServerConnector connector = tls == null ? new ServerConnector(server)
                : new ServerConnector(server, new SslConnectionFactory(tls, "http/1.1"), new HttpConnectionFactory());
        connector.setHost(host);
        connector.setPort(port);
        return connector;
    }

    private static ControlCenterConfigurationImpl controlCenter(final ControlCenterEntity entity) {
        final ControlCenterConfigurationImpl configuration = new ControlCenterConfigurationImpl();
        configuration.setEnabled(entity.isEnabled());
        configuration.setSessionIdleTimeout(entity.getSessionIdleTimeout());
        for (final UserEntity user : entity.getUsers()) {
            configuration.addUser(new User(user.getName(), user.getPassword()));
        }
        for (final HttpListenerEntity listener : entity.getListeners()) {
            // A listener of the HTTPS subtype brings its keystore settings into the HTTPS list;
            // every other listener becomes plain HTTP.
            if (listener instanceof HttpsListenerEntity) {
                final HttpsListenerEntity https = (HttpsListenerEntity) listener;
                configuration.addHttpsListener(new HttpsListener(https.getPort(), https.getBindAddress(), https.getProtocols(),
                        https.getCipherSuites(), https.getKeystore().getPath(), https.getKeystore().getPassword(),
                        https.getKeystore().getPrivateKeyPassword()));
            } else {
                configuration.addHttpListener(new HttpListener(listener.getPort(), listener.getBindAddress()));
            }
        }
        return configuration;
    }

    public Injector getInjector() {
        return injector;
    }

    public Injector getNetwork() {
        return network;
    }

    /**
     * Stops the Control Center's listeners, the MQTT listener and the node's services.
     */
    public void stop() {
        try {
            // A failure to stop Jetty is logged, and shutdown goes on so that the rest of the node
            // still stops.
            server.stop();
        } catch (final Exception e) {
            log.warn("The Control Center did not stop cleanly.", e);
        }
        // The network listener stops before the node's services and shutdown hooks, the reverse of
        // the start order.
        network.getInstance(NettyLifecycle.class).stop();
        injector.getInstance(Service.class).stop();
        injector.getInstance(ShutdownHooks.class).runHooks();
        injector.getInstance(ClusterStart.class).stop();
        log.info("Node stopped.");
    }
}

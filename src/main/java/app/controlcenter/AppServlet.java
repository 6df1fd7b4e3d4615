/*
 * Vaadin servlet serving every path of the control center, built by Guice with its configuration
 * and services injected. During init the production mode and idle session settings from the
 * configuration are copied into the servlet's parameters, and after init the servlet subscribes to
 * session start and end. Each new session receives the idle timeout, when idle sessions are to be
 * closed, and the scoped UI provider; when a session ends, the permissions stored for its username
 * attribute are removed.
 */
package app.controlcenter;

import annotation.NotNull;

import config.ConfigReader;
import app.controlcenter2.ControlCenterServiceImpl2;
import controlcenter.config.ControlCenterConfiguration;
import ui.scope.ScopedUiProvider;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Singleton;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.SessionDestroyEvent;
import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;

import javax.inject.Inject;
import javax.servlet.ServletConfig;
import java.util.Properties;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;

@Singleton
@WebServlet(value = {"/*"}, asyncSupported = true)
public class AppServlet extends VaadinServlet implements SessionInitListener {

    private final @NotNull ConfigReader appConfig;
    private final @NotNull ScopedUiProvider uiProvider;
    private final @NotNull ControlCenterConfiguration sessionTimeout;
    private final @NotNull ControlCenterServiceImpl2 sessionRegistry;

    @Inject
    public AppServlet(final @NotNull ConfigReader appConfig, final @NotNull ScopedUiProvider uiProvider, final @NotNull ControlCenterConfiguration sessionTimeout, final @NotNull ControlCenterServiceImpl2 sessionRegistry) {
        this.appConfig = appConfig;
        this.uiProvider = uiProvider;
        this.sessionTimeout = sessionTimeout;
        this.sessionRegistry = sessionRegistry;
    }

    @Override
    public void init(final ServletConfig servletConfig) throws ServletException {

        super.init(servletConfig);
    }

    /**
     * The settings join the servlet's init parameters, from which super.init builds the
     * deployment configuration.
     */
    @Override
    protected DeploymentConfiguration createDeploymentConfiguration(final Properties initParameters) {
        final String productionMode = appConfig.getProperty("control-center.production.mode");
        final String closeIdleSessions = appConfig.getProperty("control-center.close.idle.sessions");

        initParameters.setProperty("productionMode", productionMode);
        initParameters.setProperty("closeIdleSessions", closeIdleSessions);
        initParameters.setProperty("widgetset", "com.vaadin.addon.charts.Widgetset");

        // The parameters are added before delegating, so the built configuration already contains
        // them.
        return super.createDeploymentConfiguration(initParameters);
    }

    @Override
    protected void servletInitialized() {
        // Listeners are added in servletInitialized because getService only returns the service
        // once super.init has created it.
        getService().addSessionInitListener(this);
        getService().addSessionDestroyListener(this::onSessionDestroy);

    }

    @Override
    public void sessionInit(final SessionInitEvent event) {
        checkNotNull(event, "An event must never be null!");
        final VaadinSession session = event.getSession();
        checkNotNull(session, "A vaadin session must never be null!");

        final VaadinService vaadinService = session.getService();
        checkNotNull(vaadinService, "The vaadin service must never be null!");

        final DeploymentConfiguration config = vaadinService.getDeploymentConfiguration();
        checkNotNull(config, "The deployment configuration must never be null!");

        // The timeout is applied only when closeIdleSessions is enabled; it is passed to
        // setMaxInactiveInterval, which counts in seconds.
        if (config.isCloseIdleSessions()) {
            final WrappedSession wrappedSession = session.getSession();
            checkNotNull(wrappedSession, "The wrapped session must never be null!");

            wrappedSession.setMaxInactiveInterval(sessionTimeout.getSessionIdleTimeout());
        }

        // Adding the provider to each session lets that provider create the session's UIs.
        session.addUIProvider(uiProvider);
    }

    private void onSessionDestroy(final SessionDestroyEvent event) {
        // Sessions without a username attribute are ignored, so nothing is removed for them.
        final String username = (String) event.getSession().getAttribute("username");

        if (username != null) {
            sessionRegistry.removeUserPermissions(username);
        }
    }
}

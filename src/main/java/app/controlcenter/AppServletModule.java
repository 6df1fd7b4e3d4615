package app.controlcenter;

import com.google.common.collect.ImmutableMap;
import com.google.inject.servlet.ServletModule;

public class AppServletModule extends ServletModule {
    @Override
    protected void configureServlets() {
        // Every request path goes through the GuiceFilter of the container and is served by AppServlet.
        // GuiceFilter serves the push channel over long polling: there is no servlet for a WebSocket endpoint.
        serve("/*").with(AppServlet.class, ImmutableMap.of("org.atmosphere.websocket.suppressJSR356", "true",
                "org.atmosphere.cpr.asyncSupport", "org.atmosphere.container.Servlet30CometSupport"));
    }
}

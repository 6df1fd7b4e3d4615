package app.controlcenter;

import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.ServletModule;

public class AppServletModule extends ServletModule {
    @Override
    protected void configureServlets() {
        // Every request path goes through the GuiceFilter of the container and is served by AppServlet.
        serve("/*").with(AppServlet.class);
    }
}

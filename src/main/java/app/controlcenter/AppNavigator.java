/*
 * Wires the Vaadin navigator for the control center, mapping navigation states to views. The
 * constructor takes menu, hidden, sub-menu and extension entries from the NavigationRegistry,
 * wraps each in a view provider and registers them together with an error provider and a provider
 * for the empty home state. Views are obtained from the Guice injector when a provider resolves
 * them. A ViewChangeTracker posts an event for each view left and each view entered, and shares
 * the reloadPending flag with requestReload so that a requested page reload happens after the next
 * view change.
 */
package app.controlcenter;

import annotation.NotNull;
import annotation.Nullable;

import app.controlcenter2.ControlCenterView;
import app.dashboard2.HomeView;
import app.event.ComponentEventBus;
import app.event.Payload;
import app.event.ValueWrapper;
import app.navigation.ViewItem;
import app.view.ContentView;
import app.view.EnterpriseOnlyView;
import app.view.ErrorView;
import ui.views.ControlCenterUI;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.inject.Injector;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.navigator.ViewProvider;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppNavigator extends Navigator {

    private @NotNull final Injector injector;
    private @NotNull final ComponentEventBus eventBus;
    private @NotNull final List<ViewItem> viewItems;
    private @NotNull final Map<ViewItem, List<ViewItem>> subViewItems;
    private @NotNull final List<ViewItem> topItems;
    @NotNull
    private final List<ControlCenterView> viewDefinitions;
    @NotNull
    private final Map<ControlCenterView, List<ControlCenterView>> subViewDefinitions;
    @NotNull
    private final List<ViewProvider> providers;
    /**
     * Shared with the ViewChangeTracker; set by requestReload and cleared by the tracker when it
     * acts on it.
     */
    private final AtomicBoolean reloadPending = new AtomicBoolean(false);
    @Nullable
    private ViewProvider errorProvider;

    public AppNavigator(final @NotNull ControlCenterUI ui, final @NotNull ComponentContainer container, final @NotNull Injector injector, final @NotNull ComponentEventBus eventBus, final @NotNull NavigationRegistry items) {

        super(ui, container);
        this.injector = injector;
        this.eventBus = eventBus;

        viewItems = items.getMenuViews();
        topItems = items.getHiddenViews();
        subViewItems = items.getSubMenus();

        viewDefinitions = items.getExtensionViews();

        subViewDefinitions = items.getExtensionSubViews();
        providers = new ArrayList<>();

        // The listener is added before any provider, so it already sees the first navigation.
        registerListeners();
        registerProviders();
    }

    private void registerListeners() {
        addViewChangeListener(new ViewChangeTracker(eventBus, reloadPending));
    }

    /**
     * Providers are first collected into the providers list in a fixed order (menu items, sub-menu
     * parents and their children, hidden items, extension views, the home view) and only then
     * registered, so the list getProviders exposes matches the registration order.
     */
    private void registerProviders() {
        addItemProviders(viewItems);
        addItemProviders(Lists.newArrayList(subViewItems.keySet()));

        for (final List<ViewItem> items : subViewItems.values()) {
            addItemProviders(items);
        }

        addItemProviders(topItems);

        addStaticProviders(viewDefinitions);
        for (final Map.Entry<ControlCenterView, List<ControlCenterView>> entry : subViewDefinitions.entrySet()) {
            // A map key is a single view, so it is wrapped in a one-element list to reuse
            // addStaticProviders.
            addStaticProviders(Lists.newArrayList(entry.getKey()));
            addStaticProviders(entry.getValue());
        }

        setupErrorProvider();
        addHomeProvider();

        for (final ViewProvider provider : providers) {
            addProvider(provider);
        }
    }

    private void setupErrorProvider() {
        errorProvider = new ErrorViewProvider(injector);
        setErrorProvider(errorProvider);
    }

    private void addHomeProvider() {
        // The HomeView instance passed to the superclass only fixes the empty view name; getView
        // asks the injector again on every call instead of returning that instance.
        final StaticViewProvider viewProvider = new StaticViewProvider("", injector.getInstance(HomeView.class)) {
            @SuppressWarnings("MethodDoesntCallSuperMethod")
            @Override
            public @Nullable View getView(final String viewName) {

                View view = null;
                // Only the empty state yields the home view; any other name gives null.
                if (viewName.isEmpty()) {
                    view = injector.getInstance(HomeView.class);
                }
                return view;
            }
        };

        providers.add(viewProvider);
    }

    private void addItemProviders(final List<ViewItem> viewItems) {
        for (final ViewItem viewItem : viewItems) {
            final Class<? extends View> viewClass = viewItem.getViewClass();
            // Each item gets its own anonymous provider that captures the item, so the enabled
            // flag is read at navigation time, not at registration time.
            final ClassBasedViewProvider viewProvider = new ClassBasedViewProvider(viewItem.getUrlParameter(), viewClass) {
                @SuppressWarnings("MethodDoesntCallSuperMethod")
                @Override
                public @Nullable View getView(final String viewName) {

                    View view = null;

                    // a disabled item always resolves to the enterprise-only view
                    if (!viewItem.isEnabled()) {
                        view = injector.getInstance(EnterpriseOnlyView.class);
                    } else if (viewItem.getUrlParameter().equals(viewName)) {
                        view = injector.getInstance(viewClass);
                    }

                    return view;
                }
            };

            providers.add(viewProvider);
        }
    }

    private void addStaticProviders(final Iterable<ControlCenterView> extensions) {
        for (final ControlCenterView extension : extensions) {
            providers.add(new StaticViewProvider(extension.getUrl(), extension.getView()));
        }
    }

    /**
     * Only flags the reload; nothing happens until the next completed view change.
     */
    public void requestReload() {
        reloadPending.set(true);
    }

    @NotNull
    @VisibleForTesting
    List<ViewProvider> getProviders() {
        // Returns the live list, not a copy.
        return providers;
    }

    @Nullable
    @VisibleForTesting
    ViewProvider getErrorProvider() {
        return errorProvider;
    }

    /**
     * Every old and new view passed to it must be a ContentView, because both are cast without a
     * check.
     */
    static class ViewChangeTracker implements ViewChangeListener {

        private final @NotNull ComponentEventBus eventBus;
        private final @NotNull AtomicBoolean reloadPending;

        ViewChangeTracker(final @NotNull ComponentEventBus eventBus, final @NotNull AtomicBoolean reloadPending) {
            this.eventBus = eventBus;
            this.reloadPending = reloadPending;
        }

        @Override
        public boolean beforeViewChange(final @NotNull ViewChangeEvent event) {
            if (event.getOldView() != null) {
                eventBus.post(new Payload((ContentView) event.getOldView()));
            }
            // Always returns true, so it never blocks a view change.
            return true;
        }

        @Override
        public void afterViewChange(final ViewChangeEvent event) {
            if (event.getNewView() != null) {
                eventBus.post(new ValueWrapper((ContentView) event.getNewView()));
            }
            // reload the page once after a reload was requested
            if (reloadPending.getAndSet(false)) {
                final UI ui = event.getNavigator().getUI();
                if (ui != null) {
                    final VaadinSession session = ui.getSession();
                    if (session == null) {
                        return;
                    }
                    // The page reload touches UI state, so it runs while holding the session lock
                    // and the finally block releases it even if the reload throws.
                    session.lock();
                    try {
                        ui.getPage().reload();
                    } finally {
                        session.unlock();
                    }
                }
            }
        }
    }

    static class ErrorViewProvider implements ViewProvider {

        private final @NotNull Injector injector;

        ErrorViewProvider(final @NotNull Injector injector) {
            this.injector = injector;
        }

        @Override
        public @NotNull String getViewName(final @NotNull String viewAndParameters) {
            // Returns the same name for every state, so the navigator can use it for any state no
            // other provider matches.
            return "Error";
        }

        @Override
        public @NotNull View getView(final @NotNull String viewName) {
            return injector.getInstance(ErrorView.class);
        }
    }
}

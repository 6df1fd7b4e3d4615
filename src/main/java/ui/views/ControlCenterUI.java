/*
 * Root Vaadin UI that shows either the login view or the main layout, depending on a username
 * stored in the session, and ties itself to a UiScope bucket through its instance key. init stores
 * the session and page, registers on both event buses and installs the escape, resize, error and
 * close handlers. A login event stores the username and reloads the page. detach unregisters from
 * both buses and removes the bucket, and it posts a cleanup event once no buckets remain.
 */
package ui.views;

import annotation.NotNull;
import annotation.Nullable;

import app.controlcenter.AppNavigator;
import app.controlcenter.NavigationRegistry;
import app.controlcenter.UiUtils;

import app.event.AccountName;
import app.event.ComponentEventBus;
import app.event.CountingEventBus;
import app.event.SingletonEventFive;
import app.event.SingletonEventFour;
import app.event.SingletonEventThree;
import app.event.UserName;
import app.event.WindowResizeEvent;

import ui.scope.UiScope;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UploadException;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controlcenter UI Main Layout.
 */
@Theme("hivemq")
@Push()
public class ControlCenterUI extends UI {

    @NotNull
    final static Logger logger = LoggerFactory.getLogger(ControlCenterUI.class);

    @NotNull
    private final MainLayout mainLayout;

    @NotNull
    private final ComponentEventBus eventBus;

    @NotNull
    private final CountingEventBus uiEventBus;

    @NotNull
    private final NavigationRegistry authenticator;

    @NotNull
    private final Injector injector;

    @NotNull
    private final LoginView loginView;

    /**
     * Captured in init. While it is null, showContent shows the login view and onLogin only
     * records the username.
     */
    @Nullable
    private VaadinSession session;

    @Nullable
    private Page page;

    /**
     * Created the first time showContent finds a logged-in session and reused afterwards; refresh
     * requests are ignored while it is null.
     */
    @Nullable
    private AppNavigator contentManager;

    @Nullable
    private String username;

    /**
     * Set by ScopedUiProvider right after injection; ScopedProvider checks the current key against
     * it.
     */
    @Nullable
    private Long instanceKey;

    @Nullable
    private UiScope uiScope;

    @Inject
    public ControlCenterUI(
            @NotNull final MainLayout mainLayout,
            @NotNull final ComponentEventBus eventBus,
            @NotNull final CountingEventBus uiEventBus,
            @NotNull final Injector injector,
            @NotNull final NavigationRegistry authenticator,
            @NotNull final LoginView loginView) {

        this.mainLayout = mainLayout;
        this.eventBus = eventBus;
        this.uiEventBus = uiEventBus;
        this.injector = injector;
        this.authenticator = authenticator;
        this.loginView = loginView;
    }

    @Override
    protected void init(@NotNull final VaadinRequest request) {

        // Stash the session
        session = getSession();
        // Kept in a field because onLogin and onRefreshRequest need it and check it before use.
        page = getPage();
        page.setTitle("HiveMQ Control Center");

        // Registering on both buses is what delivers the @Subscribe events below; detach undoes
        // both.
        eventBus.registerComponent(this);
        uiEventBus.register(this);

        setStyleName("hmq-ui");

        // Show main layout or login view
        showContent();

        // Close all windows on escape
        addShortcutListener(new ShortcutListener("ESCAPE", KeyCode.ESCAPE, new int[0]) {
            @Override
            public void handleAction(@NotNull final Object sender, @Nullable final Object target) {
                if (target == null) {
                    closePopups();
                }
            }

            private void closePopups() {
                access(() -> {
                    try {
                        // The windows are copied first because closing a window removes it from
                        // the live collection while the loop walks it.
                        for (final Window window : new ArrayList<>(getWindows())) {
                            UiUtils.removeBrowserPopups(window.getUI());
                            window.close();
                        }
                    } catch (final Exception e) {
                        // An exception stops the loop, so windows after the failing one stay open;
                        // the error is only logged.
                        logger.debug("Exception thrown while closing popups: ", e);
                    }
                });
            }
        });

        // Install the responsive layout catcher
        setSizeFull();
        page.addBrowserWindowResizeListener(new BrowserResizeListener());

        // Provide default error handler
        setErrorHandler(new DefaultErrorHandler() {
            @Override
            public void error(final com.vaadin.server.ErrorEvent event) {
                // Every error is only logged at debug level, and nothing is shown to the user.
                if (event.getThrowable() instanceof UploadException) {
                    logger.debug("Upload failed because of browser reload.");
                } else {
                    logger.debug("HiveMQ Control Center throws Exception: ", event.getThrowable());
                }

            }
        });

        // register close function called from the page, closes the ui while it is attached
        page.getJavaScript().addFunction("aboutToClose", (JavaScriptFunction) array -> {
                    // The close call from the page can arrive after the UI is detached, and the
                    // check limits close() to a live UI.
                    if (isAttached()) {
                        close();
                    }
                }
        );

        UiUtils.executeScript(this, "return;");
    }

    /**
     * If the session is valid and logged-in, show the content instead of login
     */
    void showContent() {
        // All three must hold for the main layout: a captured session, the username attribute
        // written by onLogin, and an OPEN state; a session that is closing falls back to the login
        // view.
        if (session != null && session.getAttribute("username") != null && session.getState().equals(VaadinSession.State.OPEN)) {
            if (contentManager == null) {
                contentManager = new AppNavigator(this, mainLayout.getViewContent(), injector, eventBus, authenticator);
            }

            // Tell components which user logged in
            eventBus.post(new UserName((String) session.getAttribute("username")));

            // Show full main layout
            setContent(mainLayout);
            removeStyleName("hmq-login");

        } else {
            // show login screen
            setContent(loginView);
            // The hmq-login style is present only while the login view is the content.
            addStyleName("hmq-login");
        }
    }

    /**
     * The browser / screen resize listener, invoked on every resize event
     */
    class BrowserResizeListener implements Page.BrowserWindowResizeListener {
        private int width;

        /**
         * Listens on browser resizes and posts them to the event bus.
         *
         * @param event browser resize event
         */
        @Override
        public void browserWindowResized(@NotNull final Page.BrowserWindowResizeEvent event) {
            // The UI is pinned to the reported pixel width, so a 1280-wide window sets 1280 px;
            // the width and height are then posted as a WindowResizeEvent.
            width = event.getWidth();

            // Limit size to available width
            ControlCenterUI.this.setWidth(width, Sizeable.Unit.PIXELS);

            // Post a resize event to all resize listeners
            eventBus.post(
                    new WindowResizeEvent(event.getSource(), event.getWidth(), event.getHeight()));
        }
    }

    /**
     * Sign-in handler.
     *
     * @param accountName account event
     */
    @Subscribe
    public void onLogin(@NotNull final AccountName accountName) {
        Preconditions.checkNotNull(accountName);
        username = accountName.getUsername();

        if (session != null && page != null) {
            // The attribute write and the reload run under the session lock, and finally releases
            // the lock even if reload throws.
            session.lock();
            try {
                // Stash username and reload page with main layout
                session.setAttribute("username", username);
                page.reload();
            } finally {
                session.unlock();
            }
        }
    }

    /**
     * Internal event handler for refresh requests.
     *
     * @param event refresh request
     */
    @Subscribe
    public void onRefreshRequest(@NotNull final SingletonEventThree event) {
        // The request is dropped unless the UI is attached and init and showContent have set the
        // session, page and content manager.
        if (isAttached() && session != null && page != null && contentManager != null) {
            contentManager.requestReload();
        }
    }

    @Override
    public void detach() {
        eventBus.unregisterComponent(this);
        uiEventBus.unregister(this);

        // when no more UIs are present, trigger a cleanup
        if (uiScope != null && uiScope.removeInstance(instanceKey) == 0) {
            uiEventBus.post(SingletonEventFive.getInstance());
        }

        super.detach();
    }

    @Override
    public void attach() {
        // Every attach posts this event on the UI bus before Vaadin attaches the component.
        uiEventBus.post(SingletonEventFour.getInstance());
        super.attach();
    }

    @Nullable
    public Long getInstanceKey() {
        return instanceKey;
    }

    public void setInstanceKey(@NotNull final Long instanceKey) {
        this.instanceKey = instanceKey;
    }

    public void setUiScope(@NotNull final UiScope uiScope) {
        this.uiScope = uiScope;
    }

    @VisibleForTesting
    void setVaadinSession(@Nullable final VaadinSession session) {
        this.session = session;
    }

    @VisibleForTesting
    void setContentManager(@Nullable final AppNavigator contentManager) {
        this.contentManager = contentManager;
    }

    @VisibleForTesting
    public void setPage(@Nullable final Page page) {
        this.page = page;
    }
}

/*
 * Shows a View supplied by an extension as a Control Center page inside the BaseView frame, with
 * the frame's header and footer hidden. enter and detach forward to the wrapped view, and
 * buildContent assembles the page on the executor. It resets the content layout, checks the view's
 * permission for the current user, adds the optional stylesheet, and places the view's component
 * in a root layout. Every call into the wrapped view runs with the thread context class loader set
 * to the view's own loader and restored afterwards. The layout reset, the error navigation and the
 * stylesheet step each hold the Vaadin session lock.
 */
package app.controlcenter2;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewBeforeLeaveEvent;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.navigator.ViewLeaveAction;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import annotation.NotNull;
import annotation.Nullable;

import app.controlcenter.ContentLoader;

import app.layout.CompactVerticalLayout;

import app.packet.HeaderBar;

import app.view.BaseView;

import controlcenter.auth.PermissionChecks;

public class ExtensionViewComponent extends BaseView
{

    /**
     * Passed to beforeLeave in detach. Running it does nothing, so whatever the wrapped view
     * decides on leaving does not stop the detach.
     */
    private final static ViewLeaveAction NO_OP_LEAVE_ACTION = () -> {};
    private final @NotNull ControlCenterView extensionView;
    private final @NotNull View view;
    private final @NotNull ListeningExecutorService executor;
    private final @Nullable Resource stylesheet;
    private final @NotNull CompactVerticalLayout contentLayout;
    /**
     * Used only in buildContent, to check the view's permission id against the current user's
     * name.
     */
    private final @NotNull ControlCenterService2 permissionChecker;

    ExtensionViewComponent(final @NotNull ContentLoader contentLoader,
                           final @NotNull ControlCenterView extensionView,
                           final @NotNull View view,
                           final @NotNull ListeningExecutorService executor,
                           final @Nullable Resource stylesheet,
                           final @NotNull ControlCenterService2 permissionChecker)
    {
        super(new HeaderBar(), contentLoader, executor);
        this.extensionView = extensionView;
        this.view = view;
        this.executor = executor;
        this.stylesheet = stylesheet;
        this.permissionChecker = permissionChecker;
        contentLayout = new CompactVerticalLayout();
    }

    @Override
    public void enter(final @Nullable ViewChangeListener.ViewChangeEvent viewChangeEvent)
    {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();

        try
        {
            // Extension code may load classes or resources through the context loader, so the
            // loader that defined the view is set while it runs. The finally block restores the
            // caller's loader even if enter throws.
            Thread.currentThread().setContextClassLoader(view.getClass().getClassLoader());

            view.enter(viewChangeEvent);

        }
        finally
        {
            Thread.currentThread().setContextClassLoader(loader);
        }

        // Runs only after view.enter returns; if that call throws, the base class is never
        // entered.
        super.enter(viewChangeEvent);
    }

    @Override
    public void detach()
    {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(view.getClass().getClassLoader());

            // Detaching stands in for leaving: the wrapped view gets a beforeLeave event built
            // from the current navigator and the no-op action, so it can release its own state
            // before the component goes away.
            view.beforeLeave(new ViewBeforeLeaveEvent(this.getUI().getNavigator(), NO_OP_LEAVE_ACTION));

        }
        finally
        {
            Thread.currentThread().setContextClassLoader(loader);
        }

        super.detach();
    }

    @Override
    public @NotNull ListenableFuture<Component> buildContent()
    {
        // The task runs on the executor, not on the calling thread, so the view may already be
        // detached when it starts. getUI is read once here and every step below works from that
        // value.
        return executor.submit(() -> {
            final UI ui = this.getUI();
            final VaadinSession layoutSession = ui != null ? ui.getSession() : null;
            // With no UI there is no session to lock, so in that case the reset below runs without
            // a lock.
            if (layoutSession != null)
            {
                layoutSession.lock();
            }
            try
            {
                // Clearing first means a rebuild replaces the earlier view component instead of
                // adding a second one beside it.
                contentLayout.removeAllComponents();
                contentLayout.setSizeFull();
                contentLayout.setVisible(true);
                contentLayout.setSpacing(true);
            }
            finally
            {
                if (layoutSession != null)
                {
                    layoutSession.unlock();
                }
            }

            // A view no longer attached has no user to check and nothing to show.
            if (ui == null)
            {
                return contentLayout;
            }
            final String permission = extensionView.getPermissionId();
            if (permission != null)
            {
                // A null permission id leaves the view open to every user. Otherwise a user who is
                // refused is sent to the view registered as "Error" and gets back the empty
                // layout.
                if (!PermissionChecks.isPermitted(this.permissionChecker, getUsername(ui), permission))
                {
                    final VaadinSession session = ui.getSession();
                    // Navigation changes the UI, so it runs under the session lock. Returning from
                    // inside the try block still releases the lock in finally.
                    session.lock();
                    try
                    {
                        ui.getNavigator().navigateTo("Error");
                        return contentLayout;
                    }
                    finally
                    {
                        session.unlock();
                    }
                }
            }

            // The stylesheet is added only when a session exists. Otherwise the view is built
            // without it.
            if (stylesheet != null)
            {
                final VaadinSession session = ui.getSession();
                if (session != null)
                {
                    session.lock();
                    try
                    {
                        ui.getPage().getStyles().add(stylesheet);
                    }
                    finally
                    {
                        session.unlock();
                    }
                }
            }

            final ClassLoader loader = Thread.currentThread().getContextClassLoader();

            try
            {
                // getViewComponent is also extension code, so it runs under the view's class
                // loader, just like enter and beforeLeave.
                Thread.currentThread().setContextClassLoader(view.getClass().getClassLoader());

                contentLayout.addComponent(view.getViewComponent());

            }
            finally
            {
                Thread.currentThread().setContextClassLoader(loader);
            }

            final CssLayout rootLayout = createRootLayout();
            rootLayout.addStyleName("hmq-no-styles");
            rootLayout.addComponent(contentLayout);

            // The root layout's id is the view's URL, the same value getViewId returns.
            rootLayout.setId(extensionView.getUrl());
            return rootLayout;
        });
    }

    @Override
    public @NotNull String getHeading()
    {
        return extensionView.getTitle();
    }

    @Override
    public @NotNull String getTitle()
    {
        return extensionView.getMenuTitle();
    }

    @Override
    public @NotNull String getTitleStyle()
    {
        // Returns the same title text as getHeading, used here as the style value.
        return extensionView.getTitle();
    }

    @Override
    public @NotNull String getViewId()
    {
        return extensionView.getUrl();
    }

    @Override
    public @NotNull String getLayoutId()
    {
        // Uses the selected URL, not the URL that getViewId returns.
        return extensionView.getSelectedUrl();
    }

    @Override
    public @NotNull VerticalLayout getContentLayout()
    {
        return contentLayout;
    }

    @Override
    public @NotNull VerticalLayout createFooter()
    {
        // The header and footer are built but hidden, so only the extension's content shows inside
        // the frame.
        final VerticalLayout footer = new CompactVerticalLayout();
        footer.setVisible(false);
        return footer;
    }

    @Override
    public @NotNull VerticalLayout createHeader()
    {
        final VerticalLayout header = new CompactVerticalLayout();
        header.setVisible(false);
        return header;
    }
}

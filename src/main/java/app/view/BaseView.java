/*
 * Base for navigator views whose real content is loaded off the request thread. On enter it shows
 * a placeholder at once and asks ContentLoader for the content. When that future completes, the
 * callback runs on the supplied executor, swaps the loaded layout in under the session lock and
 * pushes it to the browser. Failures are only logged, which leaves the placeholder showing. The
 * class also builds the shared root layout with its footer and reads the username from the session
 * under the same lock.
 */
package app.view;

import annotation.NotNull2;
import annotation.Nullable2;
import app.controlcenter.ContentLoader;
import app.packet.HeaderBar;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseView extends CustomComponent implements ContentView {
    private static final Logger LOG = LoggerFactory.getLogger(BaseView.class);
    @NotNull2
    private final HeaderBar contentSource;
    @NotNull2
    private final ContentLoader contentLoader;
    @NotNull2
    private final ListeningExecutorService executor;

    public BaseView(@NotNull2 final HeaderBar contentSource, @NotNull2 final ContentLoader contentLoader, @NotNull2 final ListeningExecutorService executor) {
        this.contentSource = contentSource;
        this.contentLoader = contentLoader;
        this.executor = executor;
    }

    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent event) {
        final VerticalLayout layout = createHeader();
        // Uses the header if the subclass returns one and the footer otherwise, so the view has a
        // composition root before loading finishes.
        setCompositionRoot(layout != null ? layout : createFooter());
        final UI ui = getUI();
        // The callback runs on executor, not on a request thread, so updateContent must lock the
        // session before it touches components.
        Futures.addCallback(contentLoader.loadContent(ui, this, contentSource), new FutureCallback() {
            public void updateContent(@Nullable2 final VerticalLayout loaded) {
                // A null result leaves the placeholder in place.
                if (loaded == null) {
                    return;
                }
                final VaadinSession session = ui.getSession();
                // With no session there is nothing to lock, so the update is dropped.
                if (session == null) {
                    return;
                }
                session.lock();
                try {
                    setCompositionRoot(loaded);
                    // Push is only attempted while the UI is still attached; otherwise the root is
                    // swapped silently.
                    if (ui.isAttached()) {
                        ui.push();
                    }
                } finally {
                    session.unlock();
                }
            }

            @Override
            public void onFailure(final Throwable e) {
                LOG.error("Not able to load content: ", e);
            }

            @Override
            public void onSuccess(@Nullable2 final Object o) {
                // Casts the result to VerticalLayout; a null passes the cast and updateContent
                // then ignores it.
                updateContent((VerticalLayout) o);
            }
        }, executor);
    }

    @Override
    public ListeningExecutorService getExecutor() {
        return executor;
    }

    @Override
    @NotNull2
    public CssLayout createRootLayout() {
        final CssLayout layout = new CssLayout();
        layout.setStyleName("hmq-root");
        layout.setId("hmq-root");
        layout.setSizeUndefined();
        // Each call builds a new root holding a fresh footer, so subclasses add their content
        // after the footer.
        layout.addComponent(createFooter());
        return layout;
    }

    @NotNull2
    public String getUsername(@NotNull2 final UI ui) {
        // Checked before locking, because lock and unlock both need a session; a UI without one
        // makes this throw.
        if (ui.getSession() == null) {
            throw new IllegalStateException("Getting username without session available is not allowed");
        }
        // Views call this from their executors too, so the session is locked for the read.
        ui.getSession().lock();
        try {
            // Returns null if no username attribute has been stored in the session.
            return (String) ui.getSession().getAttribute("username");
        } finally {
            ui.getSession().unlock();
        }
    }
}

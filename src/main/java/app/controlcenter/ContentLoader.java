/*
 * Builds the page body for a content view asynchronously: it starts the view's own content build
 * and returns a future that completes with a layout holding a header bar above the built
 * component. The callback runs on the view's executor and, holding the session lock, fills the
 * header with the session's username and the view's heading, adds both components and pushes the
 * UI. A failed build still completes the future normally with a short message layout, while a null
 * component completes it with an exception.
 */
package app.controlcenter;

import annotation.NotNull;
import annotation.Nullable;

import app.layout.CompactVerticalLayout;
import app.packet.HeaderBar;
import app.packet.TitleLabel;
import app.view.ContentView;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Singleton;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ContentLoader {

    static final Logger log = LoggerFactory.getLogger(ContentLoader.class);

    public @NotNull ListenableFuture<VerticalLayout> loadContent(final @NotNull UI ui, final @NotNull ContentView view, final @NotNull HeaderBar header) {

        checkNotNull(ui, "Ui may never be null");
        checkNotNull(view, "View may never be null");
        checkNotNull(header, "Header may never be null");

        // The build is started before the layout is created, and the layout is only filled in
        // later from the callback.
        final ListenableFuture<Component> listenableFuture = view.buildContent();
        final SettableFuture<VerticalLayout> result = SettableFuture.create();
        final VerticalLayout layout = new CompactVerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setSizeFull();

        final FutureCallback<Component> callback = new FutureCallback<Component>() {

            @Override
            public void onSuccess(final @Nullable Component content) {
                showContent(content);
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                final VerticalLayout layout1 = new CompactVerticalLayout();
                layout1.addComponent(new Label("Content not loaded properly"));
                // A failed build is turned into an ordinary result, so callers of loadContent
                // never see that Throwable; it is only logged at debug level.
                result.set(layout1);
                log.debug("Content not loaded properly because of: ", t);
            }

            public void showContent(final @Nullable Component content) {
                if (content == null) {
                    result.setException(new NullPointerException("Component may never be null"));
                    return;
                }

                final VaadinSession session = ui.getSession();
                if (session == null) {
                    // Without a session the lock and the username are unavailable, so an empty
                    // layout is returned instead.
                    result.set(new CompactVerticalLayout());
                } else {
                    session.lock();
                    try {
                        header.initialize((String) session.getAttribute("username"), createHeaderData(view));
                        layout.addComponent(header);
                        layout.addComponent(content);
                        ui.push();
                    } finally {
                        session.unlock();
                        // The result is set in finally, after unlocking, so it is completed even
                        // if header setup or push throws, and code chained to the future does not
                        // run inside this method's locked section.
                        result.set(layout);
                    }
                }
            }

            @NotNull
            private TitleLabel createHeaderData(final ContentView view) {
                return new TitleLabel(view.getHeading(), view.getTitleStyle());
            }
        };

        // The callback runs on the executor the view supplies, not on the thread that called
        // loadContent.
        Futures.addCallback(listenableFuture, callback, view.getExecutor());

        return result;
    }
}

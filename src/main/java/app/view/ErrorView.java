/*
 * Fallback page for navigation targets that cannot be found or that the user lacks permission for.
 * buildContent synchronously builds the shared root layout plus a centred block of two HTML
 * messages, a Dashboard link and a page image. It returns the result as a completed future, or as
 * a failed future if any step throws. The header and footer are empty compact layouts, and both
 * the view id and the layout id are VIEW_NAME.
 */
package app.view;

import app.controlcenter.ContentLoader;
import app.executor.BackgroundExecutor;
import app.layout.CompactVerticalLayout;
import app.packet.HeaderBar;
import app.icons.ClientIcons;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import javax.inject.Inject;

public class ErrorView extends BaseView {
    public static final String VIEW_NAME = "Error";
    private static final String HEADING = "Page not found";
    private static final String TITLE_STYLE = "hmq-title";
    /**
     * Unset until buildContent runs, and replaced with a new layout on every build.
     */
    private VerticalLayout content;

    @Inject
    ErrorView(final HeaderBar contentSource,
              final ContentLoader contentLoader,
              @BackgroundExecutor final ListeningExecutorService executor) {
        super(contentSource, contentLoader, executor);
    }

    @Override
    public ListenableFuture<Component> buildContent() {
        try {
            CssLayout layout = createRootLayout();
            // Must run before addComponent, which needs the freshly built content rather than null
            // or an older layout.
            populateContent();
            layout.addComponent(content);
            // Overrides the root's own id with the view name so the page element identifies this
            // view.
            layout.setId(VIEW_NAME);
            return Futures.immediateFuture(layout);
        } catch (Exception e) {
            // Turns any construction error into a failed future, so callers handle it through
            // callbacks instead of a thrown exception.
            return Futures.immediateFailedFuture(e);
        }
    }

    private void populateContent() {
        content = new CompactVerticalLayout();
        content.setId("hmq-content");
        content.setSizeFull();
        content.setMargin(true);
        content.setSpacing(true);
        content.setStyleName("hmq-content");
        content.addStyleName("hmq-content-error");

        // HTML mode renders the bold tags. Undefined size below lets each label shrink to its text
        // so the centre alignment is visible.
        final Label notFound = new Label("<b>This Page could not be found</b>", ContentMode.HTML);
        final Label notFound1 = new Label("<b>or you do not have the correct permissions.</b>", ContentMode.HTML);
        notFound.setSizeUndefined();
        notFound1.setSizeUndefined();

        // The #! fragment points the navigator back to the Dashboard view.
        final Label notFound2 = new Label("Click <b><a href='#!Dashboard'>here</a></b> to return to Dashboard.", ContentMode.HTML);
        notFound2.setSizeUndefined();

        final Image logo = new Image();
        logo.setSource(ClientIcons.PAGE_ICON);

        content.addComponents(notFound, notFound1, notFound2, logo);
        // Alignment only works for components already added above; Vaadin rejects a component that
        // is not in the layout.
        content.setComponentAlignment(notFound, Alignment.MIDDLE_CENTER);
        content.setComponentAlignment(notFound1, Alignment.MIDDLE_CENTER);
        content.setComponentAlignment(notFound2, Alignment.MIDDLE_CENTER);
        content.setComponentAlignment(logo, Alignment.MIDDLE_CENTER);
    }

    @Override
    public String getHeading() {
        return HEADING;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public String getViewId() {
        return VIEW_NAME;
    }

    @Override
    public String getLayoutId() {
        return VIEW_NAME;
    }

    @Override
    public VerticalLayout getContentLayout() {
        // Returns null until buildContent has run.
        return content;
    }

    @Override
    public VerticalLayout createHeader() {
        return new CompactVerticalLayout();
    }

    @Override
    public VerticalLayout createFooter() {
        return new CompactVerticalLayout();
    }
}

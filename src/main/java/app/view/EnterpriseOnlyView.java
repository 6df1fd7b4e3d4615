/*
 * Static notice page shown when a feature is unavailable. buildContent assembles the shared root
 * layout in one go, adding a centred block of two HTML messages, a link back to the Dashboard view
 * and a page image. It returns an already-completed future, and any exception becomes a failed
 * future instead of being thrown. The header and footer are empty compact layouts, and the view id
 * and layout id are both VIEW_NAME.
 */
package app.view;

import annotation.NotNull2;
import annotation.Nullable2;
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

public class EnterpriseOnlyView extends BaseView   {
    public static final String VIEW_NAME = "EnterpriseOnly";
    public static final String HEADING = "Feature unavailable";
    public static final String TITLE_STYLE = "hmq-title";
    @Nullable2
    private VerticalLayout content;

    @Inject
    EnterpriseOnlyView(@NotNull2 final HeaderBar contentSource, @NotNull2 final ContentLoader contentLoader, @BackgroundExecutor @NotNull2 final ListeningExecutorService executor) {
        super(contentSource, contentLoader, executor);
    }

    @Override
    @NotNull2
    public ListenableFuture<Component> buildContent() {
        try {
            CssLayout layout = createRootLayout();
            // Must run before addComponent, which would otherwise receive null or the previous
            // build's layout.
            populateContent();
            layout.addComponent(content);
            // Replaces the root's own id with the view name, so the page's element id identifies
            // this view.
            layout.setId(VIEW_NAME);
            return Futures.immediateFuture(layout);
        } catch (Exception e) {
            // Callers stay on the future API and see the error through its callbacks rather than
            // as a thrown exception.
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

        // ContentMode.HTML renders the bold and link tags instead of showing them as text.
        // setSizeUndefined below lets each label shrink to its text so that centring has an
        // effect.
        final Label label = new Label("<b>This feature is only available at Acme Enterprise edition.</b>", ContentMode.HTML);
        final Label contact = new Label("<b>Please contact <a target='_blank' href='mailTo:sales@acme.example'>sales@acme.example</a> for a license upgrade.</b>", ContentMode.HTML);
        label.setSizeUndefined();
        contact.setSizeUndefined();

        // The #! fragment targets the navigator's Dashboard view, so the link stays inside the
        // app.
        final Label notFound2 = new Label("Click <b><a href='#!Dashboard'>here</a></b> to return to Dashboard.", ContentMode.HTML);
        notFound2.setSizeUndefined();

        final Image logo = new Image();
        logo.setSource(ClientIcons.PAGE_ICON);

        content.addComponents(label, contact, notFound2, logo);
        // Alignment applies to a slot that already exists, so these calls must follow
        // addComponents; Vaadin rejects a component that is not in the layout.
        content.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
        content.setComponentAlignment(contact, Alignment.MIDDLE_CENTER);
        content.setComponentAlignment(notFound2, Alignment.MIDDLE_CENTER);
        content.setComponentAlignment(logo, Alignment.MIDDLE_CENTER);
    }

    @Override
    @NotNull2
    public String getHeading() {
        return HEADING;
    }

    @Override
    @NotNull2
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
    @Nullable2
    public VerticalLayout getContentLayout() {
        // Returns null before the first buildContent call.
        return content;
    }

    @Override
    @NotNull2
    public VerticalLayout createHeader() {
        return new CompactVerticalLayout();
    }

    @Override
    @NotNull2
    public VerticalLayout createFooter() {
        return new CompactVerticalLayout();
    }


}

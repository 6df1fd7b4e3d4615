/*
 * Contract a navigator view fulfils to be rendered. It covers asynchronous content building,
 * heading and title style, view and layout ids, the executor the view works on, and factories for
 * the header, footer and root layouts.
 */
package app.view;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.navigator.View;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.VerticalLayout;

public interface ContentView extends View {

    ListenableFuture<Component> buildContent();

    String getHeading();

    /**
     * The title defaults to the heading; implementers override this only when the two must differ.
     */
    default String getTitle() {
        return getHeading();
    }

    String getTitleStyle();

    String getViewId();

    String getLayoutId();

    ListeningExecutorService getExecutor();

    VerticalLayout getContentLayout();

    VerticalLayout createFooter();

    VerticalLayout createHeader();

    CssLayout createRootLayout();

}

/*
 * Wraps an extension's view by reading its properties once at construction, with the thread
 * context class loader set to the view's own class loader, and supplies a default icon for menu
 * entries that have none. The getters return that snapshot. getView builds a new component on each
 * call, again under the extension's class loader, handing over the CSS stream resource and the
 * service. Ordering through Comparable is by title.
 */
package app.controlcenter2;

import app.controlcenter.ContentLoader;
import annotation.NotNull2;
import annotation.Nullable2;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.vaadin.navigator.View;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;

public class ControlCenterView implements ExtensionView, Comparable {

    @NotNull2
    private final ExtensionView extensionView;

    @NotNull2
    private final ContentLoader viewRegistry;

    @NotNull2
    private final ListeningExecutorService executor;

    @Nullable2
    private final Resource icon;
    @NotNull2
    private final String title;
    @NotNull2
    private final String menuTitle;
    @NotNull2
    private final String url;
    @NotNull2
    private final String selectedUrl;
    @Nullable2
    private final String permissionId;
    private final boolean menuEntry;

    @Nullable2
    private final String css;

    @Nullable2
    private final Resource cssResource;

    @NotNull2
    private final ControlCenterService2 controlCenter;


    /**
     * The context class loader is swapped so extension code called from here resolves its own
     * classes and resources, and is restored in finally even if a null check throws. Icon example:
     * no icon, a menu entry and subView true give the caret; subView false gives the plug; without
     * a menu entry the view's own icon, possibly null, is kept.
     */
    public ControlCenterView(@NotNull2 final ExtensionView view, @NotNull2 final ContentLoader viewRegistry, @NotNull2 final ListeningExecutorService executor,
                             final boolean subView, @NotNull2 final ControlCenterService2 controlCenter) {
        this.controlCenter = controlCenter;
        Preconditions.checkNotNull(view, "A view must never be null");
        this.extensionView = view;
        this.viewRegistry = viewRegistry;
        this.executor = executor;
        final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        final ClassLoader extensionClassLoader = view.getClass().getClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(extensionClassLoader);
            final String cssResourceId = view.getCss();
            this.css = cssResourceId;
            if (cssResourceId != null) {
                // The stream is opened from the extension's class loader, using the CSS id as the
                // resource path, only when the resource is read.
                this.cssResource = new StreamResource(() -> extensionClassLoader.getResourceAsStream(cssResourceId), cssResourceId);
            } else {
                this.cssResource = null;
            }
            this.title = view.getTitle();
            this.menuTitle = view.getMenuTitle();
            this.url = view.getUrl();
            this.selectedUrl = view.getSelectedUrl();
            this.permissionId = view.getPermissionId();

            // Title, url and selected url are required; a null fails construction with
            // NullPointerException, while menu title, css and permission id may stay null.
            Preconditions.checkNotNull(title, "A view title must never be null");
            Preconditions.checkNotNull(url, "A view url must never be null");
            Preconditions.checkNotNull(selectedUrl, "A views selected url must never be null");

            this.menuEntry = view.hasMenuEntry();

            if (view.getIcon() == null && menuEntry && subView) {
                icon = FontAwesome.CARET_RIGHT;
            } else if (view.getIcon() == null && menuEntry && !subView) {
                icon = FontAwesome.PLUG;
            } else {
                icon = view.getIcon();
            }
        } finally {
            Thread.currentThread().setContextClassLoader(tccl);
        }
    }

    @Override
    public @Nullable2 Resource getIcon() {
        return icon;
    }

    @Override
    public @NotNull2 String getTitle() {
        return title;
    }

    @Override
    public @NotNull2 String getMenuTitle() {
        return menuTitle;
    }

    @Override
    public @NotNull2 String getUrl() {
        return url;
    }

    @Override
    public @NotNull2 String getSelectedUrl() {
        return selectedUrl;
    }

    @Override
    public @Nullable2 String getPermissionId() {
        return permissionId;
    }

    @Override
    public boolean hasMenuEntry() {
        return menuEntry;
    }

    @Override
    public @Nullable2 String getCss() {
        return css;
    }

    /**
     * Builds a fresh component on every call, with the extension's class loader as context while
     * the extension's own view is created.
     */
    @Override
    public @NotNull2 View getView() {
        final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(extensionView.getClass().getClassLoader());
            return new ExtensionViewComponent(
                    viewRegistry, this, extensionView.getView(), executor, cssResource, controlCenter);
        } finally {
            Thread.currentThread().setContextClassLoader(tccl);
        }
    }

    public int compareByTitle(final @NotNull2 ControlCenterView o2) {
        return getTitle().compareTo(o2.getTitle());
    }

    /**
     * Any argument that is not a ControlCenterView throws ClassCastException; titles compare by
     * String natural order, so comparison is case-sensitive.
     */
    @Override
    public int compareTo(final @NotNull2 Object o) {
        return compareByTitle((ControlCenterView) o);
    }
}

package app.clients.ui;

import annotation.NotNull2;
import annotation.Nullable2;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.executor.BackgroundExecutor;
import app.packet.HeaderBar;
import app.packet.KeyLabel;
import app.packet.ValueLabel;
import app.view.FrameView;
import controlcenter.auth.PermissionChecks;

import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.VerticalLayout;

import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

/**
 * The page of one client. Its URL parameter is the client id, base64url-encoded.
 */
public class ClientDetailView extends FrameView {

    public static final String VIEW_NAME = "ClientDetail";
    @Nullable2
    private String clientId;

    @Inject
    ClientDetailView(@NotNull2 final HeaderBar headerBar,
                     @NotNull2 final ContentLoader contentLoader,
                     @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
                     @NotNull2 final ControlCenterService2 controlCenterService) {
        super(headerBar, contentLoader, executor, controlCenterService, VIEW_NAME, "Client Details");
    }

    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent event) {
        try {
            clientId = new String(BaseEncoding.base64Url().decode(event.getParameters()), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            clientId = null;
        }
        super.enter(event);
    }

    /**
     * Also refused without a client id.
     */
    @Override
    protected boolean mayOpen(@NotNull2 final String username) {
        return PermissionChecks.hasClientDetailAccess(controlCenterService, username) && clientId != null && !clientId.isEmpty();
    }

    @Override
    protected void fill(@NotNull2 final VerticalLayout content) {
        content.addComponents(new KeyLabel("Client ID"), new ValueLabel(clientId));
    }
}

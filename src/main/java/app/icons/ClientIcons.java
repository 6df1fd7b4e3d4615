package app.icons;

import com.vaadin.server.ClassResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;

/**
 * The Control Center's icons and images. The images lie next to this class on the class path.
 */
public class ClientIcons {

    public static final Resource LOGO = new ClassResource(ClientIcons.class, "logo.svg");
    public static final Resource PAGE_ICON = new ClassResource(ClientIcons.class, "page.svg");
    public static final Resource CLIENTS = FontAwesome.USERS;
    public static final Resource ICON = FontAwesome.SHARE_ALT;
    public static final Resource OK_ICON = FontAwesome.CHECK_CIRCLE;

    private ClientIcons() {
    }
}

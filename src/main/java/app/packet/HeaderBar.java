/*
 * Builds the page header: a title badge next to a block that holds the user name and a logout
 * button wired to LogoutClickListener. The constructor does nothing, so initialize must be called
 * with a non-null user name and badge. It stores them, sets the header style and id, and installs
 * the built layout as the composition root. getBadge and setBadge only read and replace the stored
 * reference.
 */
package app.packet;

import annotation.NotNull2;
import annotation.Nullable2;

import app.layout.CompactHorizontalLayout;

import com.google.common.base.Preconditions;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;

/**
 * Top header bar with the title badge, the user name and a logout button.
 */
public class HeaderBar extends CustomComponent {

    @Nullable2
    private TitleLabel badge;
    @Nullable2
    private String username;

    public HeaderBar() {}

    public void initialize(@NotNull2 final String username, @NotNull2 final TitleLabel badge) {
        // Both checks throw NullPointerException with the given message before any field is
        // changed.
        Preconditions.checkNotNull(username, "username must never be null");
        Preconditions.checkNotNull(badge, "title must never be null");

        this.username = username;
        this.badge = badge;

        setPrimaryStyleName("hmq-header");
        setId("hmq-header");
        setSizeFull();

        // buildLayout reads the fields just assigned, so they must be set first.
        setCompositionRoot(buildLayout());
    }

    @NotNull2
    private Component buildLayout() {
        final var mainLayout = new CompactHorizontalLayout();
        mainLayout.addStyleName("hmq-header-content");
        mainLayout.setSpacing(true);
        mainLayout.setSizeFull();

        final var header = new CompactHorizontalLayout();
        header.setHeight(100F, Unit.PERCENTAGE);
        final var user = new CompactHorizontalLayout();

        user.setSizeFull();
        user.setSpacing(true);

        // create logout button
        final var usernameLabel = new Label(username);
        usernameLabel.setStyleName("hmq-logout-username");

        final var logoutButton = new Button("Logout");
        logoutButton.setStyleName("hmq-logout-button");
        logoutButton.addClickListener(new LogoutClickListener());
        logoutButton.setIcon(FontAwesome.SIGN_OUT);

        user.addComponents(usernameLabel, logoutButton);

        header.addComponents(user);

        if (badge == null) {
            badge = new TitleLabel("Default", "Default");
        }
        mainLayout.addComponent(badge);
        mainLayout.addComponent(header);

        return mainLayout;
    }

    @Nullable2
    public TitleLabel getBadge() {
        return badge;
    }

    /**
     * Replacing the badge here does not change the layout already built by initialize.
     */
    public void setBadge(@Nullable2 final TitleLabel badge) {
        this.badge = badge;
    }

}

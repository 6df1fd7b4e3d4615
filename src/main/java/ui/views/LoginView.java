package ui.views;

import annotation.NotNull;
import annotation.Nullable;

import app.controlcenter.PasswordHasher;

import app.controlcenter2.ControlCenterAuthenticatorRegistry;
import app.controlcenter2.ControlCenterPermissions;
import app.controlcenter2.ControlCenterService2;

import app.event.AccountName;
import app.event.ComponentEventBus;

import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;

import app.packet.Logo;

import audit.AuditLog;

import stats.ConnectionStats;

import controlcenter.auth.ControlCenterAuthenticationService;
import controlcenter.config.ControlCenterConfiguration;

import authentication.AuthenticationContext;

import errors.ErrorReporter;

import ui.scope.RegistrationRegistry;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Responsive;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login view for the controlcenter UI.
 */
public class LoginView extends VerticalLayout {

    private final static Logger logger = LoggerFactory.getLogger(LoginView.class);

    @NotNull
    private final ComponentEventBus eventBus;

    @NotNull
    private final ConnectionStats versionInfo;

    @NotNull
    private final PasswordHasher passwordEncoder;

    @NotNull
    private final ControlCenterConfiguration userStore;

    @NotNull
    private final ControlCenterAuthenticatorRegistry authConfig;

    @NotNull
    private final ControlCenterAuthenticationService loginService;

    @NotNull
    private final ControlCenterService2 sessionManager;

    private Button loginButton;
    private TextField userField;
    private PasswordField passwordField;
    private Label errorLabel;
    private VerticalLayout formLayout;
    private Label versionLabel;
    private ProgressBar progressBar;
    private Label progressLabel;
    private CompactVerticalLayout progressLayout;

    /**
     * All form fields stay null until buildLayout has run.
     */
    @Inject
    LoginView(
            @NotNull final ComponentEventBus eventBus,
            @NotNull final ConnectionStats versionInfo,
            @NotNull final PasswordHasher passwordEncoder,
            @NotNull final ControlCenterConfiguration userStore,
            @NotNull final ControlCenterAuthenticatorRegistry authConfig,
            @NotNull final ControlCenterAuthenticationService loginService,
            @NotNull final ControlCenterService2 sessionManager) {

        this.eventBus = eventBus;
        this.versionInfo = versionInfo;
        this.passwordEncoder = passwordEncoder;
        this.userStore = userStore;
        this.authConfig = authConfig;
        this.loginService = loginService;
        this.sessionManager = sessionManager;
    }

    @PostConstruct
    protected void buildLayout() {
        // Added in this order: form above the version label.
        final Component form = buildLoginForm();
        final Component versionLabel = buildVersionLabel();

        addComponent(form);
        addComponent(versionLabel);
    }

    /**
     * Creates the login form as a {@link VerticalLayout}
     * containing all it's children elements (inputFields, etc...)
     *
     * @return {@link Component} The login form as component
     */
    private Component buildLoginForm() {
        formLayout = new CompactVerticalLayout();
        formLayout.setSpacing(true);
        Responsive.makeResponsive(formLayout);
        formLayout.addStyleName("hmq-login-form");
        formLayout.addComponent(new Logo("hmq-login-logo"));
        formLayout.addComponent(buildLoginLayout());
        return formLayout;
    }

    /**
     * Creates the version label which is displayed
     * below the login form.
     *
     * @return {@link Component} The version label as component
     */
    private Component buildVersionLabel() {
        final String version = versionInfo.getVersion();

        versionLabel = new Label("HiveMQ Control Center " + version);
        versionLabel.addStyleName("hmq-login-version");
        return versionLabel;
    }

    /**
     * Creates all child fields (inputFields, etc... for
     * the login form as {@link VerticalLayout}.
     *
     * @return {@link Component} The login form fields as layout component
     */
    private Component buildLoginLayout() {

        final VerticalLayout loginLayout = new CompactVerticalLayout();
        loginLayout.setSpacing(true);
        loginLayout.setMargin(false);

        // Created before the links row so loginButton exists when it is added and aligned there.
        userField = createUserField();
        passwordField = createPasswordField();
        loginButton = createLoginButton();

        HorizontalLayout linksLayout = new CompactHorizontalLayout();
        linksLayout.setStyleName("hmq-login-links");
        linksLayout.setSizeFull();
        final Link link = new Link();
        link.setResource(new ExternalResource("https://www.hivemq.com/docs/control-center/latest/"));
        link.setCaption("Documentation");
        link.setStyleName("hmq-login-docu-link");

        linksLayout.addComponents(link, loginButton);
        linksLayout.setComponentAlignment(loginButton, Alignment.BOTTOM_RIGHT);
        linksLayout.setComponentAlignment(link, Alignment.BOTTOM_LEFT);

        // Starts empty; onLoginFailure fills it and makes it visible.
        errorLabel = new Label("");
        errorLabel.setId("hmq-login-error");
        errorLabel.addStyleName("hmq-login-error");

        progressLayout = new CompactVerticalLayout();
        progressLayout.setStyleName("hmq-login-progress-layout");
        // Hidden until loginAsync starts; only the authenticator path shows progress.
        progressLayout.setVisible(false);

        //setup progress bar
        progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        // Indeterminate and disabled: it signals waiting only, no progress value is ever set.
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(true);

        progressLabel = new Label("Please wait while logging in....");
        progressLayout.addComponents(progressLabel, progressBar);

        //build layout
        loginLayout.addComponents(userField, passwordField, progressLayout, errorLabel, linksLayout);

        loginButton.addClickListener(e -> submitLogin());

        return loginLayout;
    }


    /**
     * Creates the login {@link Button}, triggered by the enter key.
     *
     * @return {@link Button} The login button
     */
    private Button createLoginButton() {
        final Button loginButton = new Button("Login");
        loginButton.addStyleName("primary");
        loginButton.addStyleName("hmq-login-button");
        // Enter triggers the same click listener as a mouse click.
        loginButton.setClickShortcut(KeyCode.ENTER);
        loginButton.focus();
        return loginButton;
    }

    /**
     * Creates the {@link PasswordField}
     * which serves as password input.
     *
     * @return {@link PasswordField} the password input
     */
    private PasswordField createPasswordField() {
        final PasswordField passwordField = new PasswordField("Password");
        passwordField.setIcon(FontAwesome.LOCK);
        passwordField.addStyleName("inline-icon");
        passwordField.addStyleName("hmq-no-radius-input-field");
        return passwordField;
    }


    /**
     * Creates the {@link TextField}
     * which serves as username input.
     *
     * @return {@link TextField} the username input
     */
    private TextField createUserField() {
        final TextField userField = new TextField("User");
        userField.setIcon(FontAwesome.USER);
        userField.addStyleName("inline-icon");
        userField.addStyleName("hmq-no-radius-input-field");
        return userField;
    }

    /**
     * Application action handler for submitting the login form.
     */
    private void submitLogin() {
        final String username = userField.getValue();
        final String password = passwordField.getValue();
        final UI ui = UI.getCurrent();

        // If the fields are empty, treat as invalid login
        if (username.isEmpty() || password.isEmpty()) {
            onLoginFailure(username, ui);
            return;
        } else {
            // With authenticators configured they are asked first; a CONTINUE result falls back to
            // the local user store.
            if (authConfig.hasAuthenticators()) {
                loginAsync(username, password, ui);
            } else {
                checkCredentials(username, password, ui);
            }
        }
    }

    /**
     * Checks the user credentials against the
     * configured users to allow logging in.
     *
     * @param username to check for
     * @param password to check for
     * @param ui       the current UI to execute the action in
     */
    private void checkCredentials(@NotNull final String username,
                                  @NotNull final String password,
                                  @NotNull final UI ui) {
        // An unknown user and a wrong password show the same error message; only the trace log
        // tells them apart.
        final String storedPassword = userStore.getUsers().get(username);
        final String userName = storedPassword == null ? null : username;
        // Does the user exist?
        if (userName == null) {
            onLoginFailure(username, ui);
            logger.trace("User with name '{}' failed to login, because user does not exist.", username);
        } else {
            // Check password
            final String cryptedPassword = passwordEncoder.hash(password, userName);
            if (passwordEncoder.secureEquals(cryptedPassword, storedPassword)) {
                // Success if we got this far
                onLoginSuccess(userName, ui);
                sessionManager.addUserPermissions(
                        username,
                        Sets.newHashSet(ControlCenterPermissions.SUPER_ADMIN.getId()));
                eventBus.post(new AccountName(userName));
                logger.trace("User with name '{}' logged in successful.", username);
            } else {
                onLoginFailure(username, ui);
                logger.trace("User with name '{}' failed login because of password mismatch.", username);
            }
        }
    }

    /**
     * Authenticate with the LoginService asynchronously
     *
     * @param username The username to log in
     * @param password The password to log in
     * @param ui       The UI object to push updates to
     */
    private void loginAsync(@NotNull final String username,
                            @NotNull final String password,
                            @NotNull final UI ui) {

        // Setup login form while we async login
        errorLabel.setVisible(false);
        userField.setVisible(false);
        passwordField.setVisible(false);
        progressLayout.setVisible(true);
        loginButton.setVisible(false);

        // directExecutor runs the callback on whichever thread completes the future, possibly
        // outside a Vaadin request, which is why onLoginFailure locks the session and pushes.
        Futures.addCallback(loginService.authenticate(username, password), new FutureCallback<AuthenticationContext.AuthenticationResult>() {

            private void handleResult(@Nullable final AuthenticationContext.AuthenticationResult v) {
                // A null result counts as a failed login.
                if (v == null) {
                    // null is an invalid result!
                    onLoginFailure(username, ui);
                } else {
                    switch (v) {
                        case SUCCESS:
                            onLoginSuccess(username, ui);
                            // The authenticator path posts AccountName without granting
                            // SUPER_ADMIN; only the local store path grants it.
                            eventBus.post(new AccountName(username));
                            logger.trace("User with name '{}' logged in successful.", username);
                            break;
                        case CONTINUE:
                            // CONTINUE hands over to the local user store, which may still succeed
                            // or fail.
                            checkCredentials(username, password, ui);
                            break;
                        // Every result other than SUCCESS and CONTINUE is a failed login.
                        default:
                            onLoginFailure(username, ui);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // A failed future shows the usual login error and also reports the throwable.
                onLoginFailure(username, ui);

                ErrorReporter.report(t);
            }

            @Override
            public void onSuccess(@Nullable final AuthenticationContext.AuthenticationResult v) {
                final VaadinSession session = ui.getSession();
                if (session == null) {
                    handleResult(v);
                    return;
                }
                // The result may arrive on the future's thread, so the session is locked for the
                // whole handling and the changes are pushed to the client afterwards.
                session.lock();
                try {
                    handleResult(v);
                    ui.push();
                } finally {
                    session.unlock();
                }
            }
        }, MoreExecutors.directExecutor());

    }

    /**
     * If the login was successful, the user name is being logged into the
     * audit log and the session gets marked with a uuid under which the
     * session destroy listener registration is stored.
     *
     * @param userName The user name as string
     * @param ui       The UI to fire events and push updates to
     */
    private void onLoginSuccess(@NotNull final String userName,
                                @NotNull final UI ui) {
        AuditLog.log(userName, ui, "Logged in successful");

        // A fresh random id per successful login, distinct from the servlet session id; it keys
        // the destroy listener registration in RegistrationRegistry.
        final String sessionId = UUID.randomUUID().toString();

        // Without a session nothing is stored or registered, so no timeout entry will be audit
        // logged for this login.
        if (ui != null && ui.getSession() != null) {
            final VaadinSession session = ui.getSession();
            session.setAttribute("session-id", sessionId);
            // The registration is kept so it can later be found through the session-id attribute.
            // The listener answers the end of this session only, and then removes itself.
            RegistrationRegistry.
                    putRegistration(sessionId, session.getService().addSessionDestroyListener((e) -> {
                        if (e.getSession() == session) {
                            RegistrationRegistry.getRegistration(sessionId).remove();
                            AuditLog.log(userName, ui, "Session timed out");
                        }
                    }));
        }
    }

    /**
     * On a login failure this method is being executed with the given username and ui.
     * After executing the failed log action, this method will push to the client the changes to display the error message
     *
     * @param username  The username.
     * @param ui        The Vaadin UI object.
     */
    private void onLoginFailure(@Nullable final String username,
                                @Nullable final UI ui) {

        // With no UI or session nothing can be shown, and the failed attempt is not audit logged.
        if (ui == null) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }

        // Locking is needed when this runs on the future's thread; the session lock is reentrant,
        // so the synchronous path that already holds it can lock again.
        session.lock();
        try {
            errorLabel.setValue("Invalid username and password combination");
            errorLabel.setVisible(true);
            userField.setVisible(true);
            passwordField.setVisible(true);
            progressLayout.setVisible(false);
            loginButton.setVisible(true);

            // A null username is logged as an empty string.
            AuditLog.log(username != null ? username : "", ui, "Login attempt failed");
            //push the above UI changes to the client
            ui.push();
        } finally {
            session.unlock();
        }
    }

    @VisibleForTesting
    Button getLoginButton() {
        return loginButton;
    }

    @VisibleForTesting
    TextField getUserField() {
        return userField;
    }

    @VisibleForTesting
    PasswordField getPasswordField() {
        return passwordField;
    }

}

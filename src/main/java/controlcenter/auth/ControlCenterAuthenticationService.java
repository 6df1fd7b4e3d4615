/*
 * Authenticates a control center login by running every registered ControlCenterAuthenticator
 * against one shared AuthenticationContext, then turning the collected outcome into an
 * AuthenticationResult. authenticate wraps each authenticator in an AuthenticatorWrapper and hands
 * it to the authentication chain together with a single AuthenticationResultCollector. Each
 * wrapper skips its authenticator once the shared context already holds a decision. The collector
 * completes an intermediate future in one of three cases: a timeout fallback, an expired undecided
 * context, or one counted result per authenticator. A callback on that future maps the final
 * status and, on success, stores the user's permissions in the permission store.
 */
package controlcenter.auth;

import annotation.NotNull;

import app.controlcenter2.ControlCenterAuthenticatorRegistry;
import app.controlcenter2.ControlCenterPermissions;
import app.controlcenter2.ControlCenterService2;

import authentication.AuthenticationContext;
import authentication.AuthenticationContext.AuthenticationResult;
import authentication.AuthenticationRequest;
import authentication.UserPermissions;

import chain.AuthenticationChain;

import classloader.ExtensionClassLoader;

import context.ConsumerContext;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;

import errors.ErrorReporter;

import executor.AbstractResultCallback;
import executor.ClassLoaderFunction;

import license.ExtensionConfig;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlCenterAuthenticationService {
    private static final Logger LOG = LoggerFactory.getLogger(ControlCenterAuthenticationService.class);

    /**
     * Adapts one extension authenticator to the chain's ClassLoaderFunction interface. It keeps
     * the extension id for log messages and exposes the class loader the authenticator was loaded
     * by.
     */
    private static class AuthenticatorWrapper implements ClassLoaderFunction {
        private static final String UNCAUGHT_EXCEPTION_MESSAGE = "Uncaught exception was thrown in ControlCenterAuthenticator from extension. Extensions are "
                + "responsible on their own to handle exceptions.";

        private final @NotNull ControlCenterAuthenticator authenticator;
        private final @NotNull String extensionId;

        AuthenticatorWrapper(
                @NotNull final ControlCenterAuthenticator authenticator,
                @NotNull final String extensionId) {
            this.authenticator = authenticator;
            this.extensionId = extensionId;
        }

        /**
         * Returns the same context object it was given, so every wrapper in a run mutates and
         * passes along one shared context.
         */
        public @NotNull AuthenticationContext runAuthenticator(
                final @NotNull AuthenticationRequest request,
                final @NotNull AuthenticationContext previousContext) {
            final AuthenticationResult previousResult = previousContext.getStatus();

            // A status other than UNDECIDED or CONTINUE, for example SUCCESS or FAILED, means an
            // earlier authenticator already decided. This authenticator is then not called and the
            // decision stands.
            if (previousResult != AuthenticationResult.UNDECIDED && previousResult != AuthenticationResult.CONTINUE) {
                return previousContext;
            }

            try {
                authenticator.onLogin(request, previousContext);
                // Reached only if onLogin returned normally; a throwing authenticator skips this
                // line and the context is aborted instead.
                previousContext.markFinished();
            } catch (final Throwable e) {
                LOG.warn(
                        "Uncaught exception was thrown from extension with id \"{}\" on control center authentication. The exception should be "
                                + "handled " + "by the extension.",
                        extensionId);
                LOG.debug("Original exception:", e);

                previousContext.abort();
                ErrorReporter.report(UNCAUGHT_EXCEPTION_MESSAGE, e);
            }

            return previousContext;
        }

        public @NotNull ExtensionClassLoader extensionClassLoader() {
            // Requires the authenticator to be loaded by an ExtensionClassLoader; any other loader
            // makes this cast throw ClassCastException.
            return (ExtensionClassLoader) authenticator.getClass().getClassLoader();
        }

        @Override
        public @NotNull Object apply(final @NotNull Object request, final @NotNull Object previousContext) {
            // Untyped entry point used by the chain; the arguments must be an
            // AuthenticationRequest and an AuthenticationContext, or the casts throw
            // ClassCastException.
            return runAuthenticator((AuthenticationRequest) request, (AuthenticationContext) previousContext);
        }

        @Override
        public @NotNull ClassLoader getClassLoader() {
            return extensionClassLoader();
        }
    }

    /**
     * Completes resultFuture with the context that ends a run. SettableFuture.set takes effect
     * only once, so a later onResult call reaching a set branch does not replace the first value.
     */
    private static class AuthenticationResultCollector extends AbstractResultCallback<AuthenticationContext> {

        private static final String NAME = "ControlCenterAuthentication";
        private @NotNull final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Number of authenticators in the run; only results that reach the counting branch are
         * compared against it.
         */
        private final int expectedCount;
        private final @NotNull AtomicInteger receivedCount;
        private final @NotNull SettableFuture<AuthenticationContext> resultFuture;

        AuthenticationResultCollector(final int expectedCount, final @NotNull SettableFuture<AuthenticationContext> resultFuture) {
            super(AuthenticatorWrapper.class, NAME);
            this.expectedCount = expectedCount;
            this.resultFuture = resultFuture;
            receivedCount = new AtomicInteger(0);
        }

        @Override
        public void onResult(final @NotNull AuthenticationContext context) {
            // A timed-out context whose fallback is FAILURE is aborted and delivered at once,
            // without waiting for the remaining authenticators.
            if (context.hasTimedOut() && context.hasFallback() && context.getTimeoutFallback() == TimeoutFallback.FAILURE) {
                finished.set(true);
                context.abort();
                resultFuture.set(context);
            } else if (context.hasTimedOut() && context.hasFallback() && context.getTimeoutFallback() == TimeoutFallback.SUCCESS) {
                finished.set(true);
                context.succeed();
                resultFuture.set(context);
            } else if (context.getStatus() == AuthenticationResult.UNDECIDED && context.isExpired()) {
                context.failAuthentication();
                resultFuture.set(context);
            } else if (receivedCount.incrementAndGet() == expectedCount) {
                resultFuture.set(new AuthenticationContext(context));
            }
        }
    }

    private final @NotNull ControlCenterAuthenticatorRegistry authenticatorRegistry;
    private final @NotNull ControlCenterService2 permissionStore;
    private final @NotNull AuthenticationChain authenticationChain;
    private final @NotNull ExtensionConfig controlCenterConfig;
    private final @NotNull ConsumerContext sessionConfig;

    @Inject
    public ControlCenterAuthenticationService(
            final @NotNull ControlCenterAuthenticatorRegistry authenticatorRegistry,
            final @NotNull ControlCenterService2 permissionStore,
            final @NotNull AuthenticationChain authenticationChain,
            final @NotNull ExtensionConfig controlCenterConfig,
            final @NotNull ConsumerContext sessionConfig) {
        this.authenticatorRegistry = authenticatorRegistry;
        this.permissionStore = permissionStore;
        this.authenticationChain = authenticationChain;
        this.controlCenterConfig = controlCenterConfig;
        this.sessionConfig = sessionConfig;
    }

    /**
     * Authenticate the user with the provided credentials
     *
     * @param username username
     * @param password password
     * @return future with the authentication result
     */
    public @NotNull ListenableFuture<AuthenticationResult> authenticate(final @NotNull String username, final @NotNull String password) {

        final SettableFuture<AuthenticationResult> result = SettableFuture.create();
        // One context and one request are created per call and shared by every wrapper, which is
        // how a decision by one authenticator reaches the others.
        final Map<String, ControlCenterAuthenticator> authenticators = authenticatorRegistry.getAuthenticators();
        final AuthenticationContext authenticationContext = new AuthenticationContext(sessionConfig);
        final AuthenticationRequest authenticationRequest = new AuthenticationRequest(username, password);

        final SettableFuture<AuthenticationContext> collectedFuture = SettableFuture.create();
        // The expected count is the size of the authenticator map, so the collector waits for one
        // result per registered authenticator.
        final AuthenticationResultCollector collector = new AuthenticationResultCollector(authenticators.size(), collectedFuture);
        for (final Map.Entry<String, ControlCenterAuthenticator> entry : authenticators.entrySet()) {
            // The map key serves as the extension id in the wrapper's warning messages.
            final AuthenticatorWrapper authenticatorWrapper = new AuthenticatorWrapper(entry.getValue(), entry.getKey());
            authenticationChain.execute(collector, authenticationRequest, authenticationContext, authenticatorWrapper);
        }
        // The direct executor runs this callback on the thread that completes collectedFuture, so
        // result is set in the same step as the collector's delivery.
        Futures.addCallback(collectedFuture, new FutureCallback<AuthenticationContext>() {
            @Override
            public void onSuccess(final @Nullable AuthenticationContext authenticationContext) {
                // A null context is treated as a failed login.
                if (authenticationContext == null) {
                    result.set(AuthenticationResult.FAILED);
                    return;
                }
                switch (authenticationContext.getStatus()) {
                    case SUCCESS:
                        //Write user permissions if permissions are enabled
                        UserPermissions userPermissions = (UserPermissions) authenticationContext.getUserPermissions();
                        // With permissions enabled, the user is stored with exactly the permission
                        // set the authenticators put on the context.
                        if (controlCenterConfig.isControlCenterPermissionsEnabled()) {
                            permissionStore.addUserPermissions(username, userPermissions.asSet());
                            //Otherwise the user gets the super admin permission
                        } else {
                            // With permissions disabled, every successful login is stored with
                            // only the SUPER_ADMIN permission id.
                            permissionStore.addUserPermissions(username, Sets.newHashSet(ControlCenterPermissions.SUPER_ADMIN.getId()));
                        }
                        result.set(AuthenticationResult.SUCCESS);
                        break;
                    // CONTINUE is passed through unchanged rather than counted as a failure.
                    case CONTINUE:
                        result.set(AuthenticationResult.CONTINUE);
                        break;
                    // Every status other than SUCCESS and CONTINUE maps to FAILED.
                    default:
                        result.set(AuthenticationResult.FAILED);
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable throwable) {
                result.set(AuthenticationResult.FAILED);
                ErrorReporter.report(throwable);
            }
        }, MoreExecutors.directExecutor());
        return result;
    }
}

package authentication;

import annotation.NotNull;
import annotation.Nullable;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthenticatorOutput;

import context.ConsumerContext;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The decision on one Control Center login, which the extension authenticators make in turn. An
 * authenticator may decide after its call returns: it goes async with a timeout, and when the
 * timeout passes first, its fallback (if any) stands.
 */
public class AuthenticationContext implements ControlCenterAuthenticatorOutput {

    /**
     * Where a login stands.
     */
    public enum AuthenticationResult {
        UNDECIDED,
        CONTINUE,
        SUCCESS,
        FAILED
    }

    private final @NotNull ConsumerContext consumerContext;
    private final @NotNull UserPermissions userPermissions;
    private volatile @NotNull AuthenticationResult status = AuthenticationResult.UNDECIDED;
    private volatile @Nullable TimeoutFallback timeoutFallback;
    private volatile boolean timedOut;
    private boolean async;
    private @NotNull SettableFuture<Boolean> turnOver = SettableFuture.create();

    public AuthenticationContext(@NotNull final ConsumerContext consumerContext) {
        this.consumerContext = consumerContext;
        this.userPermissions = new UserPermissions();
    }

    /**
     * A copy that keeps where the given context stands, apart from the turns of its authenticators.
     */
    public AuthenticationContext(@NotNull final AuthenticationContext context) {
        this.consumerContext = context.consumerContext;
        this.userPermissions = context.userPermissions;
        this.status = context.status;
        this.timeoutFallback = context.timeoutFallback;
        this.timedOut = context.timedOut;
    }

    /**
     * Starts the turn of the next authenticator; the future completes when its decision is final.
     */
    public synchronized @NotNull ListenableFuture<Boolean> startTurn() {
        async = false;
        turnOver = SettableFuture.create();
        return turnOver;
    }

    /**
     * The authenticator's call returned; unless it went async, its turn is over.
     */
    public synchronized void markFinished() {
        if (!async) {
            turnOver.set(true);
        }
    }

    /**
     * Fails the login and ends the turn, for an authenticator that broke off.
     */
    public synchronized void abort() {
        status = AuthenticationResult.FAILED;
        turnOver.set(true);
    }

    /**
     * Lets the authenticator decide up to the timeout after its call returns.
     */
    public synchronized void async(@NotNull final Duration timeout, @Nullable final TimeoutFallback fallback) {
        async = true;
        timeoutFallback = fallback;
        final SettableFuture<Boolean> turn = turnOver;
        consumerContext.getScheduler().schedule(() -> timeOut(turn), timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Ends the async turn of the authenticator with the decision it made.
     */
    public synchronized void resume() {
        if (async) {
            turnOver.set(true);
        }
    }

    private synchronized void timeOut(@NotNull final SettableFuture<Boolean> turn) {
        if (!turn.isDone()) {
            timedOut = true;
            turn.set(false);
        }
    }

    public void succeed() {
        status = AuthenticationResult.SUCCESS;
    }

    public void failAuthentication() {
        status = AuthenticationResult.FAILED;
    }

    /**
     * Leaves the login to the next authenticator, and after the last to the configured users.
     */
    public void continueAuthentication() {
        status = AuthenticationResult.CONTINUE;
    }

    public void addPermission(@NotNull final String permissionId) {
        getUserPermissions().add(permissionId);
    }

    public @NotNull AuthenticationResult getStatus() {
        return status;
    }

    public boolean hasTimedOut() {
        return timedOut;
    }

    public boolean hasFallback() {
        return timeoutFallback != null;
    }

    public @Nullable TimeoutFallback getTimeoutFallback() {
        return timeoutFallback;
    }

    /**
     * The time given to an authenticator ran out and no fallback stands in for its decision.
     */
    public boolean isExpired() {
        return timedOut && timeoutFallback == null;
    }

    public @NotNull UserPermissions getUserPermissions() {
        return userPermissions;
    }
}

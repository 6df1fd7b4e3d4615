/*
 * Completes a raw List future with the dashboard attention log messages from a response, which may
 * be null. Denied and not-responsible answers throw UnexpectedResponseException. A retry tick, a
 * timeout and a busy answer all complete the future with null, so a caller cannot tell those cases
 * from a null response.
 */
package app.dashboard.callback;

import annotation.Nullable2;

import app.dashboard.DashboardAttentionLogGetRequest;

import app.retry.FutureRequest;

import java.util.List;

import exception.UnexpectedResponseException;

/**
 * {@link DashboardAttentionLogCallback} handles {@link DashboardAttentionLogGetRequest} responses.
 */
public class DashboardAttentionLogCallback extends FutureRequest<List, DashboardAttentionLogGetRequest> {

    @Override
    public void onResponse(final @Nullable2 List message) {
        future.set(message);
    }

    @Override
    public void onDenied() {
        throw new UnexpectedResponseException("Unexpected Response DENIED for list of dashboard attention log messages ");
    }

    @Override
    public void onNotResponsible() {
        throw new UnexpectedResponseException("Unexpected Response NOT RESPONSIBLE for list of dashboard attention log messages ");
    }

    @Override
    public void onRetryTick() {
        // No retry is made here; the request ends with a null list instead of being rescheduled.
        future.set(null);
    }

    @Override
    public void onRetry() {
        future.set(null);
    }

    @Override
    public void onBusy() {
        future.set(null);
    }
}

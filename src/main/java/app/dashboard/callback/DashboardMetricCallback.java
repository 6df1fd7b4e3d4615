/*
 * Completes a NodeStatus future with a metric response, passing a null response through unchanged.
 * Denied and not-responsible answers throw UnexpectedResponseException. A retry tick, a timeout
 * and a busy answer each complete the future with null instead of retrying.
 */
package app.dashboard.callback;

import annotation.Nullable2;

import app.dashboard.DashboardMetricGetRequest;

import app.retry.FutureRequest;

import dashboard.model.NodeStatus;

import exception.UnexpectedResponseException;

/**
 * {@link DashboardMetricCallback} handles {@link DashboardMetricGetRequest} responses.
 */
public class DashboardMetricCallback extends FutureRequest<NodeStatus, DashboardMetricGetRequest> {

    @Override
    public void onResponse(final @Nullable2 NodeStatus response) {
        future.set(response);
    }

    @Override
    public void onDenied() {
        throw new UnexpectedResponseException("Unexpected Response DENIED for DashboardMetric");
    }

    @Override
    public void onNotResponsible() {
        throw new UnexpectedResponseException("Unexpected Response NOT RESPONSIBLE for DashboardMetric");
    }

    @Override
    public void onRetryTick() {
        // A null status stands for any of the three non-answers in this class, since none of them
        // schedules a retry.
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

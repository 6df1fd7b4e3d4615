/*
 * Callback that completes an inherited future with the Boolean result of a chunk clean-up request.
 * A normal response sets the future to that result. Suspected, timeout and busy outcomes log at
 * debug and set it to null, so callers must treat null as no answer rather than false. Denied and
 * not-responsible responses throw instead.
 */
package trace.recording.callback;

import app.retry.FutureRequest;

import com.google.common.annotations.VisibleForTesting;

import exception.UnexpectedResponseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import trace.TraceChunkCleanUpRequest;

/**
 * Callback for a {@link TraceChunkCleanUpRequest}
 */
public class TraceRecordingChunkCleanUpRequestCallback extends FutureRequest<Boolean, TraceChunkCleanUpRequest> {

	@VisibleForTesting
	private static final Logger LOG = LoggerFactory.getLogger(TraceRecordingChunkCleanUpRequestCallback.class);

	@Override
	public void onResponse(Boolean result) {
		this.future.set(result);
	}

	@Override
	public void onDenied() {
		// This method throws before touching the future.
		throw new UnexpectedResponseException("Unexpected Response DENIED for TraceRecordingChunkCleanUpRequestCallback");
	}

	@Override
	public void onNotResponsible() {
		throw new UnexpectedResponseException("Unexpected Response NOT RESPONSIBLE for TraceRecordingChunkCleanUpRequestCallback");
	}

	@Override
	public void onRetryTick() {
		LOG.debug("TraceRecordingChunkCleanUpRequestCallback failed by suspected");
		this.future.set(null);
	}

	@Override
	public void onRetry() {
		LOG.debug("TraceRecordingChunkCleanUpRequestCallback failed by timeout");
		this.future.set(null);
	}

	@Override
	public void onBusy() {
		LOG.debug("TraceRecordingChunkCleanUpRequestCallback failed by busy");
		this.future.set(null);
	}
}

/*
 * Callback that completes an inherited future with the chunk bytes returned by a get request. A
 * response passes the byte array straight through. Suspected, timeout and busy outcomes log at
 * debug and complete with null, so null means no data rather than an empty chunk. Denied and
 * not-responsible responses throw UnexpectedResponseException without setting the future.
 */
package trace.recording.callback;

import app.retry.FutureRequest;

import com.google.common.annotations.VisibleForTesting;

import exception.UnexpectedResponseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import trace.TraceChunkGetRequest;

/**
 * Callback for a {@link TraceChunkGetRequest}
 */
public class TraceRecordingChunkGetRequestCallback extends FutureRequest<byte[], TraceChunkGetRequest> {

	@VisibleForTesting
	private static final Logger LOG = LoggerFactory.getLogger(TraceRecordingChunkGetRequestCallback.class);

	@Override
	public void onResponse(byte[] result) {
		this.future.set(result);
	}

	@Override
	public void onDenied() {
		throw new UnexpectedResponseException("Unexpected Response DENIED for TraceRecordingChunkGetRequestCallback");
	}

	@Override
	public void onNotResponsible() {
		throw new UnexpectedResponseException("Unexpected Response NOT RESPONSIBLE for TraceRecordingChunkGetRequestCallback");
	}

	@Override
	public void onRetryTick() {
		LOG.debug("TraceRecordingChunkGetRequestCallback failed by suspected");
		this.future.set(null);
	}

	@Override
	public void onRetry() {
		LOG.debug("TraceRecordingChunkGetRequestCallback failed by timeout");
		this.future.set(null);
	}

	@Override
	public void onBusy() {
		LOG.debug("TraceRecordingChunkGetRequestCallback failed by busy");
		this.future.set(null);
	}
}

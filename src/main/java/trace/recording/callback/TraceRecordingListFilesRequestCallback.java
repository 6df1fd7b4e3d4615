/*
 * Callback that completes an inherited future with the FileListing from a list-files request.
 * Unlike the other trace callbacks, its suspected, timeout and busy paths log at error and
 * complete with an empty listing instead of null, so callers get a FileListing on each of those
 * paths. Denied and not-responsible responses throw.
 */
package trace.recording.callback;

import app.retry.FutureRequest;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

import exception.UnexpectedResponseException;

import files.FileListing;
import files.ListingStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import trace.TraceListFilesRequest;

public class TraceRecordingListFilesRequestCallback extends FutureRequest<FileListing, TraceListFilesRequest> {

	@VisibleForTesting
	private static final Logger LOG = LoggerFactory.getLogger(TraceRecordingListFilesRequestCallback.class);

	@Override
	public void onResponse(FileListing result) {
		this.future.set(result);
	}

	@Override
	public void onDenied() {
		throw new UnexpectedResponseException("Unexpected Response DENIED for TraceRecordingListFilesRequestCallback");
	}

	@Override
	public void onNotResponsible() {
		throw new UnexpectedResponseException("Unexpected Response NOT RESPONSIBLE for TraceRecordingListFilesRequestCallback");
	}

	@Override
	public void onRetryTick() {
		LOG.error("TraceRecordingListFilesRequestCallback failed by suspected");
		this.sendEmptyResponse();
	}

	@Override
	public void onRetry() {
		LOG.error("TraceRecordingListFilesRequestCallback failed by timeout");
		this.sendEmptyResponse();
	}

	@Override
	public void onBusy() {
		LOG.error("TraceRecordingListFilesRequestCallback failed by busy");
		this.sendEmptyResponse();
	}

	/**
	 * Shared by the three failure paths so that they all produce the same result.
	 */
	private void sendEmptyResponse() {
		// The listing has an empty file map, this callback's receiverName, a zero long and
		// ListingStatus.NO_RESPONSE, so callers can recognise it by its status.
		this.future.set(new FileListing(ImmutableMap.copyOf(new HashMap<>()), this.receiverName, 0L, ListingStatus.NO_RESPONSE));
	}
}

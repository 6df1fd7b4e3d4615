/*
 * Turns failure outcomes of a FileChunkRequest into a failed FileContent future instead of
 * retrying. A retry tick fails it with an ExportException for a suspected node, and a timeout
 * fails it with one for a timeout. A not-responsible answer throws UnexpectedResponseException.
 */
package app.export.callback;

import app.retry.FutureRequest;

import com.google.common.annotations.VisibleForTesting;

import dataexport.FileContent;

import export.ExportException;

import exception.UnexpectedResponseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import transfer.FileChunkRequest;

/**
 * Handles responses of {@link FileChunkRequest} requests.
 *
 */
public class DataExportChunkCallback extends FutureRequest<FileContent, FileChunkRequest> {

    @VisibleForTesting
    private static final Logger logger = LoggerFactory.getLogger(DataExportChunkCallback.class);

    @Override
    public void onNotResponsible() {

        throw new UnexpectedResponseException("Unexpected Response NOT RESPONSIBLE for DataExportChunkRequestCallback");

    }

    @Override
    public void onRetryTick() {

        logger.debug("DataExportChunkRequestCallback failed by suspected");

        // Code waiting on the future gets this ExportException as the failure cause; no retry is
        // scheduled.
        future.setException(new ExportException("Node suspected"));

    }

    @Override
    public void onRetry() {

        logger.debug("DataExportChunkRequestCallback failed by timeout");

        // Only the message text tells this failure apart from the suspected-node one.
        future.setException(new ExportException("Node timeout"));
    }

}

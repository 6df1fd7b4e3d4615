/*
 * Asynchronous replication requests, each returning a future for the request's outcome.
 */
package app.replication2;

import annotation.NotNull;

import com.google.common.util.concurrent.ListenableFuture;

public interface ReplicationService
{
	ListenableFuture<Void> replicateAll();

	ListenableFuture<Void> replicate(@NotNull final String name);
}

/*
 * Replicate request holding a set of QueueReplicateItemV40 items. It is built either from a ready
 * set or from a QueueReplicateAllRequest. In the second case each queue entry is wrapped in one
 * item, in the entries' iteration order.
 */
package app.queue;

import annotation.NotNull;

import app.request2.QueueReplicateAllRequest;

import request.ReplicateRequest;

import com.google.common.collect.ImmutableSet;

import queue.QueueEntry;

import queuereplication.QueueReplicateItemV40;

public class QueueReplicateAllRequest40 implements ReplicateRequest {

    @NotNull
    private final ImmutableSet<QueueReplicateItemV40> requests;

    public QueueReplicateAllRequest40(@NotNull final ImmutableSet<QueueReplicateItemV40> requests) {
        this.requests = requests;
    }

    public QueueReplicateAllRequest40(@NotNull final QueueReplicateAllRequest request) {
        final ImmutableSet<QueueEntry> entries = request.getEntries();
        // ImmutableSet.builder ignores an item equal to one already added, so the result can hold
        // fewer items than there were entries if wrapped items compare equal.
        final ImmutableSet.Builder<QueueReplicateItemV40> builder = ImmutableSet.builder();
        for (final QueueEntry entry : entries) {
            builder.add(new QueueReplicateItemV40(entry));
        }
        requests = builder.build();
    }

    @NotNull
    public ImmutableSet<QueueReplicateItemV40> getRequests() {
        return requests;
    }

    @NotNull
    @Override
    public String getName() {
        // The name differs from both the class name and the name of the sibling replicate request.
        return "QueueReplicateAllRequest_4_0";
    }
}

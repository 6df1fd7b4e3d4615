/*
 * Replicate request holding a set of QueueReplicateItemV410 items. It is built either from a ready
 * set or from a QueueReplicateAllRequest. In the second case each queue entry is wrapped in one
 * item, in the entries' iteration order.
 */
package app.queue;

import annotation.NotNull;

import app.request2.QueueReplicateAllRequest;

import request.ReplicateRequest;

import com.google.common.collect.ImmutableSet;

import queue.QueueEntry;

import queuereplication.QueueReplicateItemV410;

public class QueueReplicateAllRequest410 implements ReplicateRequest {

    @NotNull
    private final ImmutableSet<QueueReplicateItemV410> requests;

    public QueueReplicateAllRequest410(@NotNull final ImmutableSet<QueueReplicateItemV410> requests) {
        this.requests = requests;
    }

    public QueueReplicateAllRequest410(@NotNull final QueueReplicateAllRequest request) {
        final ImmutableSet<QueueEntry> entries = request.getEntries();
        // ImmutableSet.builder ignores an item equal to one already added, so the result can hold
        // fewer items than there were entries if wrapped items compare equal.
        final ImmutableSet.Builder<QueueReplicateItemV410> builder = ImmutableSet.builder();
        for (final QueueEntry entry : entries) {
            builder.add(new QueueReplicateItemV410(entry));
        }
        requests = builder.build();
    }

    @NotNull
    public ImmutableSet<QueueReplicateItemV410> getRequests() {
        return requests;
    }

    @NotNull
    @Override
    public String getName() {
        // The name differs from both the class name and the name of the sibling replicate request.
        return "QueueReplicateAllRequest_4_1_0";
    }
}

package trace;

import annotation.NotNull2;

import request.Request;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * A TraceBroadcastRequest is used to relay trace items from one cluster
 * member to the others.
 *
 */
public class TraceBroadcastRequest implements Request {
    private final ImmutableList<String> items;


    /**
     * Constructs a request.
     *
     * @param items the names of the trace items to record.  Must not be null.
     */
    public TraceBroadcastRequest(@NotNull2 final ImmutableList<String> items) {
        // Rejects null at construction, so getItems never returns null. An empty list is accepted.
        Preconditions.checkNotNull(items);

        this.items = items;
    }


    @Override
    public String getName() {
        return "TraceRecordingBroadcastRequest";
    }


    /**
     * The list is immutable, so it is handed out without a defensive copy.
     */
    public ImmutableList<String> getItems() {
        return items;
    }
}

package serialization;

import com.google.common.collect.ImmutableList;

/**
 * The class of a list of messages, which a class literal cannot spell with its element type.
 */
public final class MessageListTypes {

    private MessageListTypes() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<ImmutableList<T>> messageListClass() {
        return (Class<ImmutableList<T>>) (Class<?>) ImmutableList.class;
    }
}

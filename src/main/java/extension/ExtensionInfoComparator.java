package extension;

import annotation.NotNull;

import java.util.Comparator;

/**
 * Orders extension ids by the start of their extensions, the earliest first; ids of extensions
 * that do not run come last, by name.
 */
public class ExtensionInfoComparator implements Comparator<String> {

    private final @NotNull ExtensionManager extensionManager;

    public ExtensionInfoComparator(@NotNull final ExtensionManager extensionManager) {
        this.extensionManager = extensionManager;
    }

    @Override
    public int compare(@NotNull final String id1, @NotNull final String id2) {
        final int byStart = Long.compare(extensionManager.getStartIndex(id1), extensionManager.getStartIndex(id2));
        return byStart != 0 ? byStart : id1.compareTo(id2);
    }
}

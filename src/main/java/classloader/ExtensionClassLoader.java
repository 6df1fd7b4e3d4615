package classloader;

import annotation.NotNull;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of one extension; the node tells extensions apart by their class loader.
 */
public class ExtensionClassLoader extends URLClassLoader {

    public ExtensionClassLoader(@NotNull final URL[] urls, @NotNull final ClassLoader parent) {
        super(urls, parent);
    }
}

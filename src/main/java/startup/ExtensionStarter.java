/*
 * Finds, loads and starts the node's extensions while being constructed, and registers a shutdown
 * hook that later stops each one it started. Each folder gets a class loader over its jars, and
 * the entry point that this loader itself defines is picked. Around start and stop, the thread's
 * context class loader is switched to the extension's loader, and the extension is added to or
 * removed from the manager.
 */
package startup;

import annotation.NotNull;

import classloader.ExtensionClassLoader;

import com.hivemq.extension.sdk.api.ExtensionEntryPoint;
import com.hivemq.extension.sdk.api.services.ExtensionServices;

import config.ConfigReader;

import extension.Extension;
import extension.ExtensionManager;
import extension.ExtensionServicesFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shutdown.ShutdownHook;
import shutdown.ShutdownHooks;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

import javax.inject.Inject;

/**
 * The starter of the node's extensions, created eagerly at startup: each folder in the extensions
 * folder (setting {@code extension.folder}) is one extension, its id the folder's name, its classes
 * the jars in it. Each gets its own class loader, is registered with the extension manager and
 * started; when the node stops, each is stopped and removed, with what it registered.
 */
public class ExtensionStarter {

    private static final Logger log = LoggerFactory.getLogger(ExtensionStarter.class);

    @Inject
    public ExtensionStarter(@NotNull final ConfigReader configReader, @NotNull final ExtensionManager extensionManager,
                            @NotNull final ExtensionServicesFactory servicesFactory, @NotNull final ShutdownHooks shutdownHooks) {
        // An unset or empty setting, or a path that is not a readable folder, makes listFiles
        // yield null, so no extension starts and no hook is registered.
        final String folder = configReader.getProperty("extension.folder");
        final File[] extensionFolders = folder == null || folder.isEmpty() ? null : new File(folder).listFiles(File::isDirectory);
        if (extensionFolders == null) {
            return;
        }
        // Sorting by path fixes the start order, and because hooks run in the order they were
        // registered, extensions also stop in that same order.
        Arrays.sort(extensionFolders);
        for (final File extensionFolder : extensionFolders) {
            // Only jars lying directly in the folder count, and the suffix check is
            // case-sensitive; a folder with no such jar is skipped without a log entry.
            final File[] jars = extensionFolder.listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars == null || jars.length == 0) {
                continue;
            }
            final String id = extensionFolder.getName();
            try {
                final List<URL> urls = new ArrayList<>();
                for (final File jar : jars) {
                    urls.add(jar.toURI().toURL());
                }
                final ExtensionClassLoader classLoader = new ExtensionClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
                // The filter drops providers whose class came from the parent loader, so an entry
                // point on the node's own class path is not started once per folder. If the jars
                // declare several, the first one that ServiceLoader lists wins, and get
                // instantiates only that one.
                final ExtensionEntryPoint entryPoint = ServiceLoader.load(ExtensionEntryPoint.class, classLoader).stream()
                        .filter(provider -> provider.type().getClassLoader() == classLoader).findFirst()
                        .orElseThrow(() -> new IllegalStateException("no " + ExtensionEntryPoint.class.getName() + " in its jars")).get();
                final Extension extension = start(id, classLoader, entryPoint, extensionManager, servicesFactory);
                // The hook is registered only after start returns, so an extension that failed to
                // start is never stopped.
                shutdownHooks.register(new ShutdownHook() {
                    @Override
                    public void run() {
                        stop(extension, entryPoint, extensionManager);
                    }

                    @Override
                    public @NotNull String name() {
                        return "extension " + id;
                    }
                });
            } catch (final MalformedURLException | RuntimeException | LinkageError e) {
                log.error("Extension {} could not be started.", id, e);
            }
        }
    }

    private static @NotNull Extension start(@NotNull final String id, @NotNull final ExtensionClassLoader classLoader,
                                            @NotNull final ExtensionEntryPoint entryPoint, @NotNull final ExtensionManager extensionManager,
                                            @NotNull final ExtensionServicesFactory servicesFactory) {
        final ExtensionServices services = servicesFactory.create(id, classLoader);
        final Extension extension = new Extension(id, classLoader, services.getControlCenterService());
        // The extension is added before its entry point runs, so the manager already knows it
        // during start. On failure it is removed again and the error is rethrown to the
        // constructor's catch.
        extensionManager.addExtension(extension);
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // Code in the extension that looks up classes through the context class loader finds its
        // own jars. The finally restores the previous loader even when start throws.
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            entryPoint.start(services);
        } catch (final RuntimeException | LinkageError e) {
            extensionManager.removeExtension(extension);
            throw e;
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        log.info("Extension {} started.", id);
        return extension;
    }

    private static void stop(@NotNull final Extension extension, @NotNull final ExtensionEntryPoint entryPoint,
                             @NotNull final ExtensionManager extensionManager) {
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(extension.getClassLoader());
        try {
            entryPoint.stop();
        } catch (final RuntimeException e) {
            log.warn("Extension {} did not stop cleanly.", extension.getId(), e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
            // Removal sits in the finally, so the extension is removed even when an Error escapes
            // stop. That Error still propagates, and the stopped message is not logged.
            extensionManager.removeExtension(extension);
        }
        log.info("Extension {} stopped.", extension.getId());
    }
}

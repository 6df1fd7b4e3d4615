package startup;

import javax.inject.Inject;

/**
 * The starter of the node's extensions, created eagerly at startup.
 */
public class ExtensionStarter {

    @Inject
    public ExtensionStarter() {
    }
}

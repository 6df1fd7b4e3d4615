/*
 * Jgroups thread factory that names new threads as the base name, a running counter, a comma and a
 * fixed suffix. When jgroups asks to rename an existing thread, the name it already has is kept.
 */
package app.cluster.transport;

import org.jgroups.util.DefaultThreadFactory;

/**
 * A thread factory from the jgroups library overridden
 *
 */
public class ClusterThreadFactory extends DefaultThreadFactory {
    private final String suffix;

    public ClusterThreadFactory(String name, boolean createDaemons, String suffix) {
        super(name, createDaemons);
        this.suffix = suffix;
    }

    public ClusterThreadFactory(String name, boolean createDaemons, boolean numberThreads, String suffix) {
        super(name, createDaemons, numberThreads);
        this.suffix = suffix;
    }

    @Override
    protected String getThreadName(String base_name, Thread thread, String addr, String cluster_name) {
        // A null thread yields null; any other thread keeps its current name, so the name given at
        // creation stays.
        if (thread == null) {
            return null;
        }
        return thread.getName();
    }

    @Override
    protected String getNewThreadName(String base_name, String addr, String cluster_name) {
        // The inherited counter is incremented before use. For example, with a counter of 4, base
        // "T" and suffix "s", the next name is "T5,s".
        counter++;
        return base_name + this.counter + "," + this.suffix;
    }
}

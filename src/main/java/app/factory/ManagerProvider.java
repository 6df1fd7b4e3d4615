/*
 * Supplies a ManagerImpl, creating a new one and initialising it with the MetricRegistry on each
 * call to get.
 */
package app.factory;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import management.ManagerImpl;

import javax.inject.Inject;

public class ManagerProvider implements Provider<ManagerImpl>
{
    private final MetricRegistry metricRegistry;

    @Inject
    ManagerProvider(final MetricRegistry metricRegistry)
    {
        this.metricRegistry = metricRegistry;
    }

    @Singleton
    public ManagerImpl createManager()
    {
        final ManagerImpl manager = new ManagerImpl();
        // initialize runs before the manager is returned, so the injector only ever hands out a
        // manager that has already been set up.
        manager.initialize(metricRegistry);
        return manager;
    }

    @Singleton
    @Override
    public ManagerImpl get()
    {
        return createManager();
    }
}

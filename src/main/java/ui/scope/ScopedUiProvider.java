/*
 * Builds every Vaadin UI as a ControlCenterUI and gives each one a fresh instance key. Before the
 * UI is injected, it opens that key's bucket in the shared UiScope, so the UI's scoped
 * dependencies resolve into that bucket.
 */
package ui.scope;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.vaadin.server.UIClassSelectionEvent;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.UIProvider;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import javax.inject.Inject;
import javax.inject.Provider;

import ui.views.ControlCenterUI;

/**
 * Creates {@link ControlCenterUI} instances, each with its own instance key in the {@link UiScope}.
 */
@LazySingleton
public class ScopedUiProvider extends UIProvider {

    private UiKeyProvider keyProvider;
    private Provider<ControlCenterUI> uiProvider;

    @Inject
    protected void inject(final Provider<ControlCenterUI> uiProvider, final UiKeyProvider keyProvider) {
        this.uiProvider = uiProvider;
        this.keyProvider = keyProvider;
    }

    @Override
    public Class<? extends UI> getUIClass(final UIClassSelectionEvent event) {
        return ControlCenterUI.class;
    }

    @Override
    public UI createInstance(final UICreateEvent event) {
        final Long instanceKey = keyProvider.nextKey();
        // Set before the UI is built so that UI-scoped dependencies injected into it resolve under
        // this key, since ScopedProvider reads this value first.
        CurrentInstance.set(Long.class, instanceKey);

        final UiScope uiScope = UiScope.getInstance();
        uiScope.ensureInstance(instanceKey);

        final ControlCenterUI instance = uiProvider.get();
        // The key is also kept on the UI so later lookups can fall back to it and detach can drop
        // its bucket.
        instance.setInstanceKey(instanceKey);
        instance.setUiScope(uiScope);
        return instance;
    }
}

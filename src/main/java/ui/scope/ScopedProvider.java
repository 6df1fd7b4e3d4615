package ui.scope;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import ui.views.ControlCenterUI;

/**
 * Obtains the instanceKey (a {@link Long}) from {@link CurrentInstance CurrentInstance<Long>}, which is set by
 * {@link ScopedUiProvider#createInstance}, or else from the current {@link UI}, and delegates to the {@link UiScope}.
 */
class ScopedProvider<T> implements Provider<T> {

    private final UiScope scope;
    private final Key<T> key;
    private final Provider<T> delegate;

    ScopedProvider(final UiScope scope, final Key<T> key, final Provider<T> delegate) {
        this.scope = scope;
        this.key = key;
        this.delegate = delegate;
    }

    @Override
    public T get() {
        // The CurrentInstance key takes precedence because during createInstance the new UI is not
        // yet current and has no key.
        Long instanceKey = CurrentInstance.get(Long.class);
        final ControlCenterUI currentUI = (ControlCenterUI) UI.getCurrent();

        // fall back to the key of the current UI
        if (instanceKey == null) {
            if (currentUI == null) {
                throw new ScopeException("UI and instanceKey are null.");
            }
            instanceKey = currentUI.getInstanceKey();
            if (instanceKey == null) {
                throw new ScopeException("instanceKey is null and cannot be obtained from the UI.");
            }
        }

        // When both sources exist they must agree; a leftover key from another UI fails here
        // instead of handing out that UI's objects.
        if (currentUI != null && !instanceKey.equals(currentUI.getInstanceKey())) {
            throw new ScopeException("The UI and its instanceKey have got out of sync.");
        }

        return (T) scope.getOrCreate(delegate, key, instanceKey);
    }
}

/*
 * Guice module that binds the UIScoped annotation to the shared UiScope, exposes that same scope
 * under the name "UIScope", and binds ScopedUiProvider to one instance created with the module.
 */
package ui.scope;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

/**
 * Custom guice module to register a UI scope.
 */
public class UiScopeModule extends AbstractModule {

    private final UiScope uiScope = UiScope.getInstance();
    private final ScopedUiProvider uiProvider = new ScopedUiProvider();

    @Override
    public void configure() {
        bindScope(UIScoped.class, uiScope);
        bind(UiScope.class).annotatedWith(Names.named("UIScope")).toInstance(uiScope);
        bind(ScopedUiProvider.class).toInstance(uiProvider);
    }
}

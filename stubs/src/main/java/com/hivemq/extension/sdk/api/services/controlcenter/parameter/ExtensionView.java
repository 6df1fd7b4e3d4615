/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

import com.vaadin.navigator.View;
import com.vaadin.server.Resource;

/**
 * A page an extension adds to the Control Center, with its menu entry.
 */
public interface ExtensionView {

    Resource getIcon();

    String getTitle();

    String getMenuTitle();

    String getUrl();

    String getSelectedUrl();

    String getPermissionId();

    boolean hasMenuEntry();

    View getView();

    /**
     * The name of a style sheet among the extension's resources, or null.
     */
    String getCss();
}

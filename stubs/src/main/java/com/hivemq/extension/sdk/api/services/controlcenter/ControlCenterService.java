/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.Notification;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What an extension may place in the Control Center: views, notifications, permissions and an
 * authenticator.
 */
public interface ControlCenterService {

    void addViews(Map<ExtensionView, List<ExtensionView>> views);

    void addView(ExtensionView view);

    void addNotification(Notification notification);

    void removeNotification(Notification notification);

    void addPermission(ControlCenterPermission permission);

    Set<ControlCenterPermission> getAvailablePermissions();

    boolean hasPermission(String username, String permission);

    void setAuthenticator(ControlCenterAuthenticator authenticator);
}

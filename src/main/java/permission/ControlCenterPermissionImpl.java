package permission;

import annotation.NotNull;

import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;

/**
 * A Control Center permission: the node's own and the only kind an extension may add.
 */
public record ControlCenterPermissionImpl(@NotNull String id, @NotNull String name, @NotNull String description,
                                          @NotNull String group) implements ControlCenterPermission {

    @Override
    public @NotNull String getId() {
        return id;
    }
}

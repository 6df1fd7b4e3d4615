/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

/**
 * A right a Control Center user may hold.
 */
public interface ControlCenterPermission {

    String getId();
}

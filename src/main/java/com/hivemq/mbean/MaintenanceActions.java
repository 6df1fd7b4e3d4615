package com.hivemq.mbean;

import javax.inject.Inject;

/**
 * The node's maintenance actions, created eagerly at startup.
 */
public class MaintenanceActions {

    @Inject
    public MaintenanceActions() {
    }
}

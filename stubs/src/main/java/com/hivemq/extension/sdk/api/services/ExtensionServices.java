/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services;

import com.hivemq.extension.sdk.api.events.EventRegistry;
import com.hivemq.extension.sdk.api.services.cluster.messaging.ClusterMessagingService;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;

/**
 * The node's services that an extension is given when it starts.
 */
public interface ExtensionServices {

    ControlCenterService getControlCenterService();

    EventRegistry getEventRegistry();

    ConsumerService getConsumerService();

    ClusterMessagingService getClusterMessagingService();

    /**
     * @return a permission that the extension may add to the Control Center.
     */
    ControlCenterPermission createPermission(String id, String name, String description);
}

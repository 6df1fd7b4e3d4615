/*
 * Answers control center access questions for one user by asking a ControlCenterService2 whether
 * that user holds given permission ids. Page checks pair a page permission with the data
 * permissions that page shows, joined with && so evaluation stops at the first missing one.
 * Single-data checks each test one permission, and isPermitted accepts any id string.
 */
package controlcenter.auth;

import annotation.NotNull;
import app.controlcenter2.ControlCenterPermissions;
import app.controlcenter2.ControlCenterService2;

/**
 * Stateless holder of static checks; each method takes the service and username explicitly, so
 * results reflect whatever permissions the service holds at call time.
 */
public class PermissionChecks {

    /**
     * Basic access: the client list page together with the client ids.
     *
     * @param controlCenterService service holding the user permissions
     * @param username             user to check
     * @return User has enough permissions
     */
    public static boolean hasBasicAccess(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // CHECK WHAT PAGES ARE ALLOWED AND DATA
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_PAGE_CLIENT_LIST.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_CLIENT_ID.getId());
    }

    // License page
    public static boolean hasLicensePageAccess(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Needs only the license page permission, with no data permission attached.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_PAGE_LICENSE.getId());
    }

    // Trace recordings page with all data in message flows except TLS
    public static boolean hasFullControlAccess(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // All ten ids must be held. A user with every data permission except, say, VIEW_DATA_PROXY
        // gets false, and VIEW_DATA_TLS is not consulted here.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_PAGE_TRACE_RECORDINGS.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_CLIENT_ID.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_IP.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_PAYLOAD.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_USERNAME.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_PASSWORD.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_WILL_MESSAGE.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_TOPIC.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_SUBSCRIPTION.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_PROXY.getId());
    }

    // Dropped messages page
    public static boolean hasDroppedMessagesAccess(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Requires the dropped messages page permission plus client id visibility.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_PAGE_DROPPED_MESSAGES.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_CLIENT_ID.getId());
    }

    // BACKUP
    public static boolean hasBackupAccess(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Five ids are required: the backup page plus client id, topic, subscription and payload
        // data.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_PAGE_BACKUP.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_CLIENT_ID.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_TOPIC.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_SUBSCRIPTION.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_PAYLOAD.getId());
    }

    // Client detail page
    public static boolean hasClientDetailAccess(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Same pattern as the dropped messages check: the page permission plus client id data.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_PAGE_CLIENT_DETAIL.getId()) &&
                controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_CLIENT_ID.getId());
    }

    // Single data permissions

    //VIEW IP
    public static boolean canViewIp(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Each single-data check below returns hasPermission for exactly one id and combines
        // nothing.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_IP.getId());
    }

    //VIEW PAYLOAD
    public static boolean canViewPayload(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Payload data is also required by the full control and backup checks, so revoking it
        // denies those pages as well.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_PAYLOAD.getId());
    }


    //VIEW USERNAME
    public static boolean canViewUsername(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Username data is required by hasFullControlAccess but by no other page check.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_USERNAME.getId());
    }


    //VIEW PASSWORD
    public static boolean canInspectPassword(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Grants password viewing with VIEW_DATA_PASSWORD alone; no page permission is needed for
        // this check.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_PASSWORD.getId());
    }

    //VIEW WILL
    public static boolean canViewWillMessage(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Among the page checks, will message data is required only by hasFullControlAccess.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_WILL_MESSAGE.getId());
    }

    //VIEW TLS
    public static boolean canViewTls(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // TLS visibility is checked only here; none of the page checks above require
        // VIEW_DATA_TLS.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_TLS.getId());
    }

    //VIEW TOPIC
    public static boolean canViewTopic(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Topic data is shared by full control and backup access.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_TOPIC.getId());
    }

    //VIEW Subscription Filter
    public static boolean canViewSubscription(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Subscription data is required by both full control and backup access.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_SUBSCRIPTION.getId());
    }

    //Proxy
    public static boolean canViewProxyInfo(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username) {
        // Proxy info is also one of the ten ids hasFullControlAccess requires.
        return controlCenterService.hasPermission(username, ControlCenterPermissions.VIEW_DATA_PROXY.getId());
    }


    /**
     * Passes the raw permission id straight to the service, so ids outside
     * ControlCenterPermissions are checked exactly as given.
     */
    public static boolean isPermitted(final @NotNull ControlCenterService2 controlCenterService, final @NotNull String username, final @NotNull String permission) {
        return controlCenterService.hasPermission(username, permission);
    }
}

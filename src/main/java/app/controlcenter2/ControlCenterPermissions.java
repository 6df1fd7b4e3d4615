/*
 * Defines the built-in Control Center permissions as shared constants: one super-admin permission,
 * six page permissions and ten data permissions, all seventeen gathered into ALL_PERMISSIONS. Each
 * is built from four strings. The first is an upper-case key equal to the constant name prefixed
 * with HIVEMQ_, and the last is the same label on every permission. The page permissions restrict
 * whole pages, while the data permissions describe which fields are hidden and which pages stop
 * working when they are missing.
 */
package app.controlcenter2;

import com.google.common.collect.Sets;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;

import permission.ControlCenterPermissionImpl;

import java.util.Set;

/**
 * Only static final constants live here, so every class that reads them shares the same permission
 * objects.
 */
public class ControlCenterPermissions
{
    /**
     * Its description marks it as the permission that allows everything. It is still listed in
     * ALL_PERMISSIONS next to the narrow ones, so anything that lists available permissions shows
     * it among them.
     */
    public final static ControlCenterPermission SUPER_ADMIN = new ControlCenterPermissionImpl("HIVEMQ_SUPER_ADMIN", "Super Admin", "Special Permission, that allows access to everything (Default role for users from HiveMQ config.xml)", "HiveMQ");

    // permissions for pages
    public final static ControlCenterPermission VIEW_PAGE_CLIENT_LIST = new ControlCenterPermissionImpl("HIVEMQ_VIEW_PAGE_CLIENT_LIST", "View Page Client List", "Allowed to view Client List", "HiveMQ");
    /**
     * Each VIEW_PAGE_ permission names one page and has a single-line description, unlike the
     * VIEW_DATA_ permissions below.
     */
    public final static ControlCenterPermission VIEW_PAGE_CLIENT_DETAIL = new ControlCenterPermissionImpl("HIVEMQ_VIEW_PAGE_CLIENT_DETAIL", "View Page Client Detail", "Allowed to view Client Detail", "HiveMQ");
    public final static ControlCenterPermission VIEW_PAGE_LICENSE = new ControlCenterPermissionImpl("HIVEMQ_VIEW_PAGE_LICENSE", "View Page License", "Allowed to view License Page", "HiveMQ");
    public final static ControlCenterPermission VIEW_PAGE_TRACE_RECORDINGS = new ControlCenterPermissionImpl("HIVEMQ_VIEW_PAGE_TRACE_RECORDINGS", "View Page Trace Recordings", "Allowed to view Trace Recording Page", "HiveMQ");
    public final static ControlCenterPermission VIEW_PAGE_DROPPED_MESSAGES = new ControlCenterPermissionImpl("HIVEMQ_VIEW_PAGE_DROPPED_MESSAGES", "View Page Dropped Messages", "Allowed to view Dropped Messages Page", "HiveMQ");
    /**
     * Covers the Backup page, which the descriptions of VIEW_DATA_CLIENT_ID and VIEW_DATA_PAYLOAD
     * also list among the pages that cannot be used without them.
     */
    public final static ControlCenterPermission VIEW_PAGE_BACKUP = new ControlCenterPermissionImpl("HIVEMQ_VIEW_PAGE_BACKUP", "View Page Backup", "Allowed to view Backup Page", "HiveMQ");

    //permissions for data
    public final static ControlCenterPermission VIEW_DATA_CLIENT_ID = new ControlCenterPermissionImpl("HIVEMQ_VIEW_DATA_CLIENT_ID", "View Data Client Id", "Allowed to see client identifiers.\n" +
            "If not available\n" +
            "- pages cannot be used: Clients, Backup, Analytics, TraceRecordings \n" +
            "- client identifier is hidden on all pages \n", "HiveMQ");
    /**
     * Like the other VIEW_DATA_ descriptions, this one is a single string joined from several
     * literals. Its embedded newlines split it into a summary line, an "If not available" line and
     * dash-led items that name the unusable pages and the hidden field.
     */
    public final static ControlCenterPermission VIEW_DATA_IP = new ControlCenterPermissionImpl("HIVEMQ_VIEW_DATA_IP", "View Data IP-Address", "Allowed to see client's IPs.\n" +
            "If not available\n" +
            "- pages cannot be used: TraceRecordings \n" +
            "- client IP-Address is hidden on all pages \n", "HiveMQ");
    /**
     * This description names two pages, TraceRecordings and Backup, where most data permissions
     * name only TraceRecordings.
     */
    public final static ControlCenterPermission VIEW_DATA_PAYLOAD = new ControlCenterPermissionImpl("HIVEMQ_VIEW_DATA_PAYLOAD", "View Data Payload", "Allowed to see message payloads.\n" +
            "If not available\n" +
            "- pages cannot be used: TraceRecordings, Backup \n" +
            "- payload is hidden on all pages \n", "HiveMQ");
    public final static ControlCenterPermission VIEW_DATA_PASSWORD = new ControlCenterPermissionImpl("HIVEMQ_VIEW_DATA_PASSWORD", "View Data Password", "Allowed to see client's passwords.\n" +
            "If not available\n" +
            "- pages cannot be used: TraceRecordings \n" +
            "- password is hidden on all pages \n", "HiveMQ");
    public final static ControlCenterPermission VIEW_DATA_USERNAME = new ControlCenterPermissionImpl("HIVEMQ_VIEW_DATA_USERNAME", "View Data Username", "Allowed to see client's usernames.\n" +
            "If not available\n" +
            "- pages cannot be used: TraceRecordings \n" +
            "- username is hidden on all pages \n", "HiveMQ");
    public final static ControlCenterPermission VIEW_DATA_WILL_MESSAGE = new ControlCenterPermissionImpl("HIVEMQ_VIEW_DATA_WILL_MESSAGE", "View Data Will Message", "Allowed to see client's Will.\n" +
            "If not available\n" +
            "- pages cannot be used: TraceRecordings \n" +
            "- Will is hidden on all pages \n", "HiveMQ");
    /**
     * Here the dash ends one literal and the text starts the next, but the joined string still
     * reads "- TLS information is hidden". Unlike its neighbours, this description names no page
     * that becomes unusable.
     */
    public final static ControlCenterPermission VIEW_DATA_TLS = new ControlCenterPermissionImpl("HIVEMQ_VIEW_DATA_TLS", "View Data TLS", "Allowed to see client's TLS information.\n" +
            "If not available\n- " +
            "TLS information is hidden on all pages \n", "HiveMQ");
    public final static ControlCenterPermission VIEW_DATA_TOPIC = new ControlCenterPermissionImpl("HIVEMQ_VIEW_DATA_TOPIC", "View Data Topic", "Allowed to see client's topics (PUBLISH and SUBSCRIBE).\n" +
            "If not available\n" +
            "- pages cannot be used: TraceRecordings \n" +
            "- topics are hidden on all pages \n", "HiveMQ");
    public final static ControlCenterPermission VIEW_DATA_SUBSCRIPTION = new ControlCenterPermissionImpl("HIVEMQ_VIEW_DATA_SUBSCRIPTION", "View Data Subscription", "Allowed to see client's subscriptions.\n" +
            "If not available\n" +
            "- pages cannot be used: TraceRecordings \n" +
            "- subscriptions are hidden on all pages \n", "HiveMQ");
    /**
     * Follows the same description layout as the other data permissions, with TraceRecordings as
     * the only page listed.
     */
    public final static ControlCenterPermission VIEW_DATA_PROXY = new ControlCenterPermissionImpl("HIVEMQ_VIEW_DATA_PROXY", "View Data Proxy", "Allowed to see client's proxy information.\n" +
            "If not available\n" +
            "- pages cannot be used: TraceRecordings \n" +
            "- proxy information is hidden on all pages \n", "HiveMQ");

    /**
     * Holds all seventeen constants above. Guava's newHashSet returns a mutable HashSet, so
     * iteration follows hash order, not the order of declaration. A new permission constant is
     * included here only if it is also added to this list.
     */
    public final static Set<ControlCenterPermission> ALL_PERMISSIONS = Sets.newHashSet(SUPER_ADMIN,
            VIEW_PAGE_CLIENT_LIST,
            VIEW_PAGE_CLIENT_DETAIL,
            VIEW_PAGE_LICENSE,
            VIEW_PAGE_TRACE_RECORDINGS,
            VIEW_PAGE_DROPPED_MESSAGES,
            VIEW_PAGE_BACKUP,
            VIEW_DATA_CLIENT_ID,
            VIEW_DATA_IP,
            VIEW_DATA_PAYLOAD,
            VIEW_DATA_PASSWORD,
            VIEW_DATA_USERNAME,
            VIEW_DATA_WILL_MESSAGE,
            VIEW_DATA_TOPIC,
            VIEW_DATA_SUBSCRIPTION,
            VIEW_DATA_PROXY,
            VIEW_DATA_TLS
    );
}

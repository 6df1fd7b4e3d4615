/*
 * Holds the dashboard's menu icon; the private constructor keeps the class from being
 * instantiated.
 */
package app.dashboard2;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;

public class DashboardConstants {

    public static final Resource MENU_ICON = FontAwesome.DASHBOARD;

    private DashboardConstants() {
    }
}

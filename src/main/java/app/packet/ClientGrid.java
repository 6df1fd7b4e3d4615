/*
 * Builds a grid of client rows showing client id, connection status, username and IP address, with
 * sort buttons in the first header row and filter fields in a second header row. The sort field,
 * sort direction, filter values and the filter to focus are all read from the Pagination object
 * passed in, so each new grid starts from the values held there. The sort buttons and filter
 * fields hand their events to listener classes that get the same state object. Construction runs
 * init, which adds the columns first because the header and filter steps look cells up by column
 * id. The showIpAddress flag decides whether the IP column shows real addresses and gets a sort
 * button and a filter.
 */
package app.packet;

import app.controlcenter.UiUtils;

import client.model.ClientInfo;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import controlcenter.listener.client.MapValueChangeListener;
import controlcenter.listener.client.SortColumnClickListener;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * This grid displays information about clients.
 */
public class ClientGrid extends Grid<ClientInfo> {

    /**
     * Fixed pixel widths for the client id and status columns; the username and IP columns share
     * the remaining width through equal expand ratios.
     */
    private static final int CLIENT_ID_WIDTH = 350;
    private static final int STATUS_WIDTH = 150;

    /**
     * Pixel heights applied in init and reused by setVisibleRows, so changing either also changes
     * the height that method computes.
     */
    private static final int ROW_HEIGHT = 21;
    private static final int HEADER_ROW_HEIGHT = 31;

    /**
     * Shared view state: it supplies the session context, sort field and direction, the filter map
     * and the name of the filter to focus.
     */
    private final Pagination state;
    private final boolean allowDisconnect;
    /**
     * When false, the IP column is still added but shows a masked value, and it gets no sort
     * button and no filter field.
     */
    private final boolean showIpAddress;

    /**
     * The filter inputs stay null until createFilters runs; ipAddressFilter also stays null when
     * showIpAddress is false, so every use of it is guarded by that flag.
     */
    private TextField clientIdFilter;
    private ComboBox<String> connectedFilter;
    private TextField usernameFilter;
    private TextField ipAddressFilter;


    public ClientGrid(final Pagination state, final boolean allowDisconnect, final boolean showIpAddress) {
        this.state = state;
        this.allowDisconnect = allowDisconnect;
        this.showIpAddress = showIpAddress;
        setId("client-table");
        init();
    }

    private void init() {
        addStyleName("hmq-content-client-table");

        // With no UI in the session context, the grid keeps only its style name and gets no
        // columns, headers or filters.
        if (state.getSessionContext().getUI() == null) {
            return;
        }

        setWidth(100F, Unit.PERCENTAGE);
        setHeightUndefined();
        setHeightMode(HeightMode.UNDEFINED);
        // Columns must exist before the two header steps, because both fetch header cells by
        // column id.
        addColumns();
        createHeaderButtons();
        createFilters();
        setRowHeight(ROW_HEIGHT);
        setHeaderRowHeight(HEADER_ROW_HEIGHT);
    }

    private void createHeaderButtons() {
        final var sortClientId = new Button("Client ID");
        final var sortStatus = new Button("Connection Status");
        final var sortUsername = new Button("Username");
        final var sortIpAddress = new Button("IP Address");
        final VaadinIcons icon;
        // Any value other than ASCENDING, including a missing direction, shows the down caret.
        final var sortDirection = state.getSortDirection();
        if (sortDirection == SortDirection.ASCENDING) {
            icon = VaadinIcons.CARET_UP;
        } else {
            icon = VaadinIcons.CARET_DOWN;
        }
        // Only the button whose caption matches the current sort field gets the caret; an unknown
        // field leaves every button plain.
        switch (state.getSortField()) {
            case "Client ID":
                sortClientId.setIcon(icon);
                break;
            case "Connection Status":
                sortStatus.setIcon(icon);
                break;
            case "Username":
                sortUsername.setIcon(icon);
                break;
            case "IP Address":
                if (showIpAddress) {
                    sortIpAddress.setIcon(icon);
                }
                break;
            default:
                break;
        }

        // Each button gets its own listener on the shared state; the IP button gets one only when
        // IP addresses are shown.
        sortClientId.addClickListener(new SortColumnClickListener(state));
        sortStatus.addClickListener(new SortColumnClickListener(state));
        sortUsername.addClickListener(new SortColumnClickListener(state));
        sortClientId.addStyleName("hmq-content-button");
        sortStatus.addStyleName("hmq-content-button");
        sortUsername.addStyleName("hmq-content-button");

        // assign header cells to buttons
        getHeaderRow(0).getCell("Client ID").setComponent(sortClientId);
        getHeaderRow(0).getCell("Connection Status").setComponent(sortStatus);
        getHeaderRow(0).getCell("Username").setComponent(sortUsername);

        if (showIpAddress) {
            sortIpAddress.addClickListener(new SortColumnClickListener(state));
            sortIpAddress.addStyleName("hmq-content-button");
            getHeaderRow(0).getCell("IP Address").setComponent(sortIpAddress);
        }

    }

    private void addColumns() {
        addComponentColumn(this::createClientIdComponent)
                .setId("Client ID").setCaption("Client ID")
                .setWidth(CLIENT_ID_WIDTH).setResizable(false).setSortable(false);
        // A connected client shows a check icon rendered as HTML; a disconnected one shows an
        // empty label.
        addComponentColumn(client -> {
            if (client.isConnected()) {
                return new Label(VaadinIcons.CHECK.getHtml(), ContentMode.HTML);
            } else {
                return new Label();
            }
        })
                .setId("Connection Status").setCaption("Connection Status")
                .setWidth(STATUS_WIDTH).setResizable(false).setSortable(false);
        // Names longer than 30 characters are cut to 27 characters plus an ellipsis; for example,
        // a 40-character name shows its first 27 characters followed by "...".
        addComponentColumn(client -> new Label(StringUtils.abbreviate(client.getUsername(), 30)))
                .setId("Username").setCaption("Username")
                .setExpandRatio(1).setResizable(false).setSortable(false);
        addComponentColumn(this::createIpAddressLabel)
                .setId("IP Address").setCaption("IP Address")
                .setExpandRatio(1).setResizable(false).setSortable(false);

        // Row style depends only on the connection state: connected rows get the green class and
        // all others the red class.
        setStyleGenerator(client -> {
            if (client.isConnected()) {
                return "v-grid-row-green";
            }
            return "v-grid-row-red";
        });
    }

    private void createFilters() {
        clientIdFilter = new TextField();
        connectedFilter = new ComboBox<>();
        usernameFilter = new TextField();

        if (showIpAddress) {
            ipAddressFilter = new TextField();
        }

        // This second header row sits under the sort buttons, and it is one of the two header rows
        // that setVisibleRows makes room for.
        final var firstRow = appendHeaderRow();
        firstRow.setStyleName("hmq-filter-grid");
        firstRow.getCell("Client ID").setComponent(clientIdFilter);
        firstRow.getCell("Connection Status").setComponent(connectedFilter);
        firstRow.getCell("Username").setComponent(usernameFilter);

        if (showIpAddress) {
            firstRow.getCell("IP Address").setComponent(ipAddressFilter);
        }

        // Saved values are written into the fields before the listeners are attached, so restoring
        // them never reaches a MapValueChangeListener.
        restoreFilterValues();
        focusFilter();
        addFilterListeners();
    }

    private void restoreFilterValues() {
        final var filterMap = state.getFilters();
        // Filter values are keyed by the column ids and cast to String; a missing key leaves that
        // field at its default.
        final var clientIdFilterValue = (String) filterMap.get("Client ID");
        final var connectedFilterValue = (String) filterMap.get("Connection Status");
        final var usernameFilterValue = (String) filterMap.get("Username");

        // client id
        clientIdFilter.addStyleName("col1");
        clientIdFilter.setId("clientId-filter");
        if (clientIdFilterValue != null) {
            clientIdFilter.setValue(clientIdFilterValue);
        }

        // client status
        connectedFilter.setItems("All", "Yes", "No");

        // With no saved value, the status filter starts at All.
        if (connectedFilterValue != null) {
            connectedFilter.setValue(connectedFilterValue);
        } else {
            connectedFilter.setValue("All");
        }

        // Empty selection and typing are both turned off, so the status value stays one of All,
        // Yes or No.
        connectedFilter.setEmptySelectionAllowed(false);
        connectedFilter.setTextInputAllowed(false);
        connectedFilter.addStyleName("col3");
        connectedFilter.setId("connected-filter");

        // username
        usernameFilter.addStyleName("col4");
        usernameFilter.setId("username-filter");
        if (usernameFilterValue != null) {
            usernameFilter.setValue(usernameFilterValue);
        }

        if (showIpAddress) {
            // ip-address
            final var ipAddressValue = (String) filterMap.get("IP Address");
            ipAddressFilter.addStyleName("col5");
            ipAddressFilter.setId("ip-address-filter");
            if (ipAddressValue != null) {
                ipAddressFilter.setValue(ipAddressValue);
            }
        }
    }

    private void addFilterListeners() {
        // If the state has no filter map, the listeners get a new empty map instead.
        final var filterMap = Objects.requireNonNullElse(state.getFilters(), new HashMap<String, Object>());

        clientIdFilter.addValueChangeListener(new MapValueChangeListener("Client ID", filterMap, state));
        connectedFilter.addValueChangeListener(new MapValueChangeListener("Connection Status", filterMap, state));
        usernameFilter.addValueChangeListener(new MapValueChangeListener("Username", filterMap, state));

        if (showIpAddress) {
            ipAddressFilter.addValueChangeListener(new MapValueChangeListener("IP Address", filterMap, state));
        }
    }

    private void focusFilter() {
        // The search text names the column whose filter gets focus; a name that matches no column
        // focuses nothing.
        final var filter = state.getSearchText();
        switch (filter) {
            case "Client ID":
                clientIdFilter.focus();
                break;
            case "Connection Status":
                connectedFilter.focus();
                break;
            case "Username":
                usernameFilter.focus();
                break;
            case "IP Address":
                if (showIpAddress) {
                    ipAddressFilter.focus();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each reset that changes a value goes through the listeners attached in addFilterListeners;
     * the status filter goes back to All rather than to empty.
     */
    public void clearFilters() {
        clientIdFilter.setValue("");
        connectedFilter.setValue("All");
        usernameFilter.setValue("");
        if (showIpAddress) {
            ipAddressFilter.setValue("");
        }
    }

    // height of the given rows plus room for the two header rows
    public void setVisibleRows(final int rows) {
        // Example: 10 rows give 10 * 21 + 2 * 31 + 20 = 292 pixels.
        setHeight(rows * ROW_HEIGHT + 2 * HEADER_ROW_HEIGHT + 20, Unit.PIXELS);
    }

    private Label createIpAddressLabel(final ClientInfo clientInfo) {
        // With showIpAddress off, every row shows the same run of asterisks instead of the
        // address.
        return new Label(showIpAddress ? clientInfo.getIpAddress() : "********");
    }

    private Component createClientIdComponent(final ClientInfo clientInfo) {
        return UiUtils.createTextComponent(allowDisconnect, clientInfo.getClientId(), 45);
    }

}

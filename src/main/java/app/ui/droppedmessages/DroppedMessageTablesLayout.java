/*
 * Builds a two-part dashboard of dropped-message counts, one grid per client ID and one per shared
 * subscription group, each under a title row with a help button. The constructor only builds empty
 * grids; rows come in when updateClientTable or updateGroupTable runs, which pulls a map from
 * DroppedMessageService, keeps the keys that start with the typed filter text, and shows them with
 * per-column totals in a footer. Every cell renderer looks its row key up in the current
 * clientStats or groupStats map, so items and map must stay in step. Typing in a filter field sets
 * a flag so that the next update re-filters the loaded map instead of fetching again.
 */
package app.ui.droppedmessages;

import annotations.NotNull;
import annotation.Nullable;

import actions.DeleteDataClickListener;

import app.controlcenter.UiUtils;
import app.brabevex.ClientDroppedMessageMetrics;
import app.brabevex.DroppedMessageType;
import app.brabevex.GroupDroppedMessageMetrics;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import app.packet.HelpButton;
import app.packet.HorizontalRule;

import formatting.FormatConstants;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.data.HasValue;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.service.DroppedMessageService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ui.callbacks.TableRefreshCallback;

/**
 * Each grid row item is a plain String key (client ID or group name), and every column derives its
 * text from the matching entry in the stats map.
 */
public class DroppedMessageTablesLayout extends CompactVerticalLayout {

    /**
     * Minimum gap between two accepted Refresh clicks. Clicks that come sooner are dropped without
     * resetting the timer.
     */
    private static final long REFRESH_COOLDOWN_MILLIS = 1000L;

    /**
     * Assigned in createClientTableTitle during construction, so it is non-null once the
     * constructor returns.
     */
    @Nullable
    @VisibleForTesting
    Button refreshButton;

    /**
     * Current client ID prefix. Null or empty means no filtering.
     */
    @Nullable
    @VisibleForTesting
    String clientIdFilterText;
    /**
     * Assigned in createClientIdFilterLayout, which runs during construction via initClientTable.
     */
    @Nullable
    @VisibleForTesting
    private TextField clientIdFilterField;

    /**
     * Current group-name prefix. Null or empty means no filtering.
     */
    @Nullable
    @VisibleForTesting
    String groupFilterText;
    @Nullable
    @VisibleForTesting
    TextField groupFilterField;

    @NotNull
    private final DroppedMessageService dataService;
    @NotNull
    private final UI ui;

    /**
     * Set by a filter edit just before the update it triggers, and cleared by
     * refreshClientDataIfNeeded. While it is true, that update skips the service call and reuses
     * clientStats.
     */
    private boolean clientFilterChanged = false;
    private boolean groupFilterChanged = false;

    /**
     * Height in pixels of body and footer rows, also used in the table height formula in the
     * update methods.
     */
    private static final int ROW_HEIGHT = 21;
    private static final int HEADER_HEIGHT = 62;

    /**
     * Locale-specific number formatter taken from the browser locale, so counts get grouping
     * separators; for example, 12345 shows as 12,345 in an English locale.
     */
    private final NumberFormat numberFormat;
    /**
     * Passed unchanged to UiUtils.createTextComponent for every ClientID cell.
     */
    private final boolean clientDetailsEnabled;

    @VisibleForTesting
    Grid<String> clientTable;

    @VisibleForTesting
    Grid<String> groupTable;

    /**
     * Starts at 0, so the first Refresh click always passes the cooldown check, because the
     * current epoch millis are far beyond 1000.
     */
    private long lastRefreshTime = 0L;

    /**
     * Replaced as a whole, not merged, on each non-filter update. The cell formatters read from
     * it, so it must contain every client ID set as a table item.
     */
    @NotNull
    private Map<String, ClientDroppedMessageMetrics> clientStats = new HashMap<>();
    /**
     * Replaced as a whole on each non-filter group update. The group formatters rely on every
     * group item being a key here.
     */
    @NotNull
    private Map<String, GroupDroppedMessageMetrics> groupStats = new HashMap<>();

    public DroppedMessageTablesLayout(final @NotNull DroppedMessageService dataService,
                                      final UI ui,
                                      final boolean clientDetailsEnabled) {
        this.dataService = dataService;
        this.ui = ui;
        // ui must be non-null here, because the browser locale is read from its page at
        // construction time.
        this.numberFormat = NumberFormat.getInstance(ui.getPage().getWebBrowser().getLocale());
        this.clientDetailsEnabled = clientDetailsEnabled;
        // Builds empty grids only; nothing is loaded from the service until an update method is
        // called.
        buildLayout();
    }

    /**
     * Stacks the client section above the group section. Each section is a title row, a rule and
     * its grid. Each grid must be initialised before it is added, since clientTable and groupTable
     * are null until then.
     */
    private void buildLayout() {
        final VerticalLayout clientTableWithTitleLayout = new CompactVerticalLayout();
        clientTableWithTitleLayout.setMargin(true);
        clientTableWithTitleLayout.setSizeFull();

        final HorizontalLayout clientTitleAndHelpLayout = createClientTableTitle();
        initClientTable();
        clientTableWithTitleLayout.addComponents(clientTitleAndHelpLayout, new HorizontalRule(), clientTable);

        final VerticalLayout groupTableWithTitleLayout = new CompactVerticalLayout();
        groupTableWithTitleLayout.setMargin(true);
        groupTableWithTitleLayout.setSizeFull();

        final HorizontalLayout groupTitleAndHelpLayout = createGroupTableTitle();
        initGroupTable();
        groupTableWithTitleLayout.addComponents(groupTitleAndHelpLayout, new HorizontalRule(), groupTable);

        addComponents(clientTableWithTitleLayout, groupTableWithTitleLayout);
    }

    private @NotNull HorizontalLayout createClientTableTitle() {

        final HorizontalLayout clientTableTitleLayout = new CompactHorizontalLayout();
        clientTableTitleLayout.setStyleName("hmq-sub-title");
        clientTableTitleLayout.addStyleName("hmq-table-with-filter-title");

        final Label title = new Label("Clients with Dropped Messages");

        final HelpButton clientsHelpButton = createClientHelp();

        // The cooldown check reads lastRefreshTime, which only accepted clicks update. For
        // example, with clicks at 0, 600 and 1200 ms, the one at 600 is ignored because 600 - 0 <
        // 1000, and the one at 1200 runs because 1200 - 0 >= 1000.
        refreshButton = new Button("Refresh Data");
        refreshButton.setIcon(FontAwesome.REFRESH);
        refreshButton.setStyleName("hmq-clients-refresh-button");
        refreshButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.@NotNull ClickEvent event) {
                if (System.currentTimeMillis() - lastRefreshTime < REFRESH_COOLDOWN_MILLIS) {
                    return;
                }
                lastRefreshTime = System.currentTimeMillis();
                refreshClients();
            }
        });

        final @Nullable Button deleteButton = new Button("Delete Data");
        deleteButton.setIcon(FontAwesome.TRASH_O);
        deleteButton.setStyleName("hmq-clients-refresh-button");
        // The listener gets this layout and the UI as well as the service.
        deleteButton.addClickListener(new DeleteDataClickListener(dataService, this, ui));

        clientTableTitleLayout.addComponents(title, clientsHelpButton, refreshButton, deleteButton);
        return clientTableTitleLayout;
    }

    private @NotNull HelpButton createClientHelp() {

        final HelpButton clientsHelpButton = new HelpButton("Clients with Dropped Messages", ui);

        String helpText1 = "Shows all clients that dropped messages within the last 4 days. You can view data for a maximum of 100 clients per node.";
        String helpText2 = "To view more information about a client, click the client ID.";
        String helpText3 = "To permanently delete the dropped message data in the table, click <b>Clear Data</b>. Cleared data cannot be recovered.";
        String helpText4 = "To update the client and group data that is shown in the table, click <b>Refresh Data</b>.";
        String helpText5 = "To limit the table to specific client IDs, enter filter criteria in the client ID input field.";
        String helpText6 = "To change the order in which the information in a column is sorted, click the name of the column.";

        String helpText7 = "<br/>";
        String helpText8 = "<font>First Dropped Message</font><br/>The date and time that the client dropped the first message.";
        String helpText9 = "<font>Last Dropped Message</font><br/>The date and time that the client dropped the last message.";
        String helpText10 = "<font>Client Message Queue Full</font><br/>Messages that are dropped when the client message queue is full.";
        String helpText11 = "<font>QoS 0 Memory Exceeded</font><br/>Messages with Quality of Service level 0 that are dropped when the message queue memory limit for qos 0 messages is exceeded.";
        String helpText12 = "<font>QoS 0 Channel Not Writable</font><br/>Messages with Quality of Service level 0 that are dropped when the buffer of the client socket is full.";
        String helpText13 = "<font>Maximum Packet Size Exceeded</font><br/>Messages that are dropped when exceeding the maximum packet size.";
        String helpText14 = "<font>Extension Prevented</font><br/>Messages that are dropped when any extension prevented delivery.";
        String helpText15 = "<font>Internal Error</font><br/>Messages that are dropped due to internal errors.";

        // Lines are passed in display order. The lone line break separates the usage notes from
        // the per-column definitions.
        clientsHelpButton.addTextLines(helpText1, helpText2, helpText3, helpText4, helpText5, helpText6,
                helpText7, helpText8, helpText9, helpText10, helpText11, helpText12, helpText13, helpText14, helpText15);
        return clientsHelpButton;
    }

    /**
     * Unlike the client title, this row has only a label and a help button; group data is
     * refreshed through updateGroupTable.
     */
    private @NotNull HorizontalLayout createGroupTableTitle() {

        final HorizontalLayout groupTableTitleLayout = new CompactHorizontalLayout();
        groupTableTitleLayout.setStyleName("hmq-sub-title");
        groupTableTitleLayout.addStyleName("hmq-table-with-filter-title");

        final Label title = new Label("Shared Subscription Groups with Dropped Messages");

        final HelpButton groupsHelpButton = createGroupHelp();

        groupTableTitleLayout.addComponents(title, groupsHelpButton);
        return groupTableTitleLayout;
    }

    private @NotNull HelpButton createGroupHelp() {

        final HelpButton groupsHelpButton = new HelpButton("Shared Subscription Groups with Dropped Messages", ui);

        String helpText1 = "Shows all shared subscription groups that dropped messages within the last 4 days. You can view data for a maximum of 100 shared groups per node.";
        String helpText2 = "To permanently delete the dropped message data in the table, click <b>Clear Data</b>. Cleared data cannot be recovered.";
        String helpText3 = "To update the group data that is shown in the table, click <b>Refresh Data</b>.";
        String helpText4 = "To limit the table to specific groups, enter filter criteria in the <b>Shared Group</b> input field.";
        String helpText5 = "To change the order in which the information in a column is sorted, click the name of the column.";

        String helpText6 = "<br/>";
        String helpText7 = "<font>First Dropped Message</font><br/>The date and time that the client dropped the first message.";
        String helpText8 = "<font>Last Dropped Message</font><br/>The date and time that the client dropped the last message.";
        String helpText9 = "<font>Client Message Queue Full</font><br/>Messages that are dropped when all client message queues of the shared groups are full.";
        String helpText10 = "<font>QoS 0 Memory Exceeded</font><br/>Messages with Quality of Service level 0 that are dropped when the message queue memory limit for qos 0 messages is exceeded.";
        String helpText11 = "<font>Internal Error</font><br/>Messages that are dropped due to internal errors";
        groupsHelpButton.addTextLines(helpText1, helpText2, helpText3, helpText4, helpText5, helpText6,
                helpText7, helpText8, helpText9, helpText10, helpText11);
        return groupsHelpButton;
    }

    private @NotNull VerticalLayout createClientIdFilterLayout() {
        final CompactVerticalLayout clientIdLayout = new CompactVerticalLayout();

        // Stored in a field so that onClientIdFilterChanged can put focus back on it after each
        // table rebuild.
        clientIdFilterField = new TextField();
        clientIdFilterField.setId("client-id-filter");
        // EAGER fires a value change on each keystroke, so the table re-filters while the user
        // types rather than on blur or Enter.
        clientIdFilterField.setValueChangeMode(ValueChangeMode.EAGER);
        clientIdFilterField.setStyleName("hmq-dropped-message-table-filter");
        clientIdFilterField.addValueChangeListener(this::onClientIdFilterChanged);

        final Button clientIdButton = new Button("ClientID");
        clientIdButton.setStyleName("hmq-content-button");
        // The AtomicReference acts as a mutable holder that the click lambda can capture. It
        // belongs to this one button and starts at DESCENDING, so the first click sorts descending
        // and later clicks alternate.
        final AtomicReference<SortDirection> sortDirection = new AtomicReference<>(SortDirection.DESCENDING);
        clientIdButton.addClickListener(event -> sortClientTable(sortDirection, event));

        clientIdLayout.addComponents(clientIdButton, clientIdFilterField);
        return clientIdLayout;
    }

    private @NotNull VerticalLayout createGroupFilterLayout() {
        final CompactVerticalLayout groupIdLayout = new CompactVerticalLayout();

        // Set up like the client filter: each keystroke runs onGroupFilterChanged, which rebuilds
        // the group table from the already loaded groupStats.
        groupFilterField = new TextField();
        groupFilterField.setValueChangeMode(ValueChangeMode.EAGER);
        groupFilterField.setStyleName("hmq-dropped-message-group-table-filter");
        groupFilterField.addValueChangeListener(this::onGroupFilterChanged);

        final Button sharedGroupButton = new Button("Shared Group");
        sharedGroupButton.setStyleName("hmq-content-button");
        final AtomicReference<SortDirection> sortDirection = new AtomicReference<>(SortDirection.DESCENDING);
        sharedGroupButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.@NotNull ClickEvent event) {
                // Sorts with the current direction first, then flips it for the next click.
                // Descending, then ascending, then descending again.
                groupTable.sort("Shared Group", sortDirection.get());
                sortDirection.set(sortDirection.get().getOpposite());
            }
        });

        groupIdLayout.addComponents(sharedGroupButton, groupFilterField);
        return groupIdLayout;
    }

    /**
     * The order matters: columns must exist before header row 0's "ClientID" cell can be looked
     * up, and the footer row appended here is the one that updateClientTable later reads with
     * getFooterRow(0).
     */
    private void initClientTable() {
        clientTable = new Grid<>();
        clientTable.addStyleName("hmq-content-message-drop-table");
        clientTable.addStyleName("hmq-empty-table");
        clientTable.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);
        clientTable.setHeightUndefined();
        clientTable.setHeightMode(HeightMode.UNDEFINED);
        // Rows cannot be selected.
        clientTable.setSelectionMode(Grid.SelectionMode.NONE);
        createColumnsForClientTable();
        clientTable.setId("client-table");

        clientTable.appendFooterRow();
        // Replaces the plain caption of the ClientID header cell with a sort button stacked over
        // the filter field, so sorting by client ID goes through that button.
        clientTable.getHeaderRow(0).getCell("ClientID").setComponent(createClientIdFilterLayout());

        clientTable.setBodyRowHeight(ROW_HEIGHT);
        clientTable.setHeaderRowHeight(HEADER_HEIGHT);
        clientTable.setFooterRowHeight(ROW_HEIGHT);

        // The footer stays hidden and the empty-table style stays on until updateClientTable finds
        // at least one row.
        clientTable.setFooterVisible(false);
        // Grid.sort with only a column id sorts ascending.
        clientTable.sort("ClientID");
    }

    private void initGroupTable() {
        groupTable = new Grid<>();
        groupTable.addStyleName("hmq-content-message-drop-table");
        groupTable.addStyleName("hmq-empty-table");
        groupTable.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);
        groupTable.setHeightUndefined();
        groupTable.setHeightMode(HeightMode.UNDEFINED);
        createColumnsForGroupTable();
        groupTable.setId("group-table");

        groupTable.appendFooterRow();
        // Puts the group sort button and filter field into the Shared Group header cell, replacing
        // its caption.
        groupTable.getHeaderRow(0).getCell("Shared Group").setComponent(createGroupFilterLayout());

        groupTable.setBodyRowHeight(ROW_HEIGHT);
        groupTable.setHeaderRowHeight(HEADER_HEIGHT);
        groupTable.setFooterRowHeight(ROW_HEIGHT);

        groupTable.setFooterVisible(false);
        groupTable.sort("Shared Group");
    }

    private void createColumnsForClientTable() {

        // Component columns carry no natural ordering, so this comparator sorts by the raw client
        // ID strings with String.compareTo. The order is lexicographic and case-sensitive; for
        // example, "Z1" sorts before "a1".
        clientTable.addComponentColumn(this::createClientIdComponent).setCaption("ClientID").setResizable(false)
                .setId("ClientID").setComparator((clientId1, clientId2) -> clientId1.compareTo(clientId2)).setStyleGenerator(item -> "v-align-left");
        clientTable.addColumn(this::formatClientFirstDropped).setCaption("First Dropped Message").setResizable(false)
                .setId("First Dropped Message").setStyleGenerator(item -> "v-align-center").setWidth(120);
        clientTable.addColumn(this::formatClientLastDropped).setCaption("Last Dropped Message").setResizable(false)
                .setId("Last Dropped Message").setStyleGenerator(item -> "v-align-center").setWidth(120);

        // One count column per non-shared DroppedMessageType. The column id is the type
        // description, which updateClientTable relies on when it looks up footer cells by those
        // literal names.
        for (final DroppedMessageType type : DroppedMessageType.nonSharedValues()) {
            // The lambda captures the loop variable type, so each column formats its own counter
            // for the row's client ID.
            clientTable.addColumn(value -> formatClientValue(type, value)).setCaption(type.getDescription())
                    .setResizable(false).setId(type.getDescription()).setStyleGenerator(item -> "v-align-right").setWidth(93);
        }
    }

    private void createColumnsForGroupTable() {

        groupTable.addColumn(value -> value).setCaption("Shared Group").setResizable(false)
                .setId("Shared Group").setStyleGenerator(item -> "v-align-left");
        groupTable.addColumn(this::formatSharedFirstDropped).setCaption("First Dropped Message").setResizable(false)
                .setId("First Dropped Message").setStyleGenerator(item -> "v-align-center").setWidth(120);
        groupTable.addColumn(this::formatSharedLastDropped).setCaption("Last Dropped Message").setResizable(false)
                .setId("Last Dropped Message").setStyleGenerator(item -> "v-align-center").setWidth(120);

        // One count column per shared type, with the description as id. updateGroupTable looks up
        // footer cells by those descriptions.
        for (final DroppedMessageType type : DroppedMessageType.sharedValues()) {
            groupTable.addColumn(value -> formatSharedGroupValue(type, value)).setCaption(type.getDescription())
                    .setResizable(false).setId(type.getDescription()).setStyleGenerator(item -> "v-align-right").setWidth(188);
        }
    }

    /**
     * Does not touch the tables itself. It registers TableRefreshCallback with this layout on the
     * load future. With directExecutor the callback runs on whichever thread completes the future,
     * or right away on the caller's thread if the future is already done.
     */
    public void refreshClients() {
        Futures.addCallback(dataService.loadDroppedMessages(), new TableRefreshCallback(ui, this), MoreExecutors.directExecutor());
    }

    /**
     * Pipeline: fetch unless a filter edit triggered this call, filter by prefix, set the items,
     * then total the counters over the visible rows only. After that it shows or hides the footer
     * and sizes the grid to the row count.
     */
    public void updateClientTable() {

        // Must run before filteredClientIds, because filtering reads clientStats.
        refreshClientDataIfNeeded();

        final List<String> filteredClientIds = filteredClientIds();

        int clientCount = filteredClientIds.size();
        long internalErrors = 0;
        long clientQueueFull = 0;
        long extensionPrevented = 0;
        long qos0MemoryExceeded = 0;
        long qos0ChannelNotWritable = 0;
        long maxPacketSizeExceeded = 0;

        // Items are set before the totals loop. Rows are rendered from clientStats, so each item
        // here must be a key of that map.
        clientTable.setItems(filteredClientIds);

        // Totals cover only rows that pass the filter. With filter "a", clients "a1" (2
        // queue-full) and "a2" (3 queue-full) give a footer of 5, while "b1" is left out.
        for (final String clientId : filteredClientIds) {
            final ClientDroppedMessageMetrics counts = clientStats.get(clientId);
            if (counts != null) {
                internalErrors += counts.getInternalErrorCount();
                clientQueueFull += counts.getClientQueueFullCount();
                extensionPrevented += counts.getExtensionPreventedCount();
                qos0MemoryExceeded += counts.getQos0MemoryExceededCount();
                qos0ChannelNotWritable += counts.getQos0ChannelNotWritableCount();
                maxPacketSizeExceeded += counts.getMaxPacketSizeExceededCount();
            }
        }

        // Nothing visible leaves the footer hidden. The empty-table style was already added in
        // refreshClientDataIfNeeded and is only removed when rows exist.
        if (clientCount == 0) {
            clientTable.addStyleName("hmq-empty-table");
            clientTable.setFooterVisible(false);
        } else {
            clientTable.removeStyleName("hmq-empty-table");
            clientTable.setFooterVisible(true);

            // Footer cells are looked up by column id. These literal names must equal the
            // DroppedMessageType descriptions used as ids in createColumnsForClientTable, or
            // getCell finds no column.
            clientTable.getFooterRow(0).getCell("ClientID").setText("Client count: " + clientCount);
            clientTable.getFooterRow(0).getCell("Internal Error").setText(numberFormat.format(internalErrors));
            clientTable.getFooterRow(0).getCell("Client Message Queue Full").setText(numberFormat.format(clientQueueFull));
            clientTable.getFooterRow(0).getCell("Extension Prevented").setText(numberFormat.format(extensionPrevented));
            clientTable.getFooterRow(0).getCell("QoS 0 Memory Exceeded").setText(numberFormat.format(qos0MemoryExceeded));
            clientTable.getFooterRow(0).getCell("QoS 0 Channel Not Writable").setText(numberFormat.format(qos0ChannelNotWritable));
            clientTable.getFooterRow(0).getCell("Maximum Packet Size Exceeded").setText(numberFormat.format(maxPacketSizeExceeded));

            // Re-applies ascending ClientID order after the items are replaced.
            clientTable.sort("ClientID");
        }
        // Height covers the header plus one row per client and one more row, which the footer
        // occupies when visible. For 3 clients that is (3 + 1) * 21 + 62 = 146 px. With 0 clients
        // it is 83 px.
        if (clientCount <= 25) {
            clientTable.setHeight((clientCount + 1) * ROW_HEIGHT + HEADER_HEIGHT, Unit.PIXELS);
        } else {
            // 608 px equals the formula at exactly 25 clients, (25 + 1) * 21 + 62, so the height
            // stops growing beyond 25 rows.
            clientTable.setHeight(608, Unit.PIXELS);
        }
    }

    /**
     * Consumes the filter flag: a call after a filter edit reuses the loaded map, and any other
     * call reloads from the service.
     */
    private void refreshClientDataIfNeeded() {
        // Marks the table empty up front. updateClientTable removes the style again when at least
        // one row is visible.
        clientTable.addStyleName("hmq-empty-table");
        // a filter change only re-filters the data already loaded
        if (!clientFilterChanged) {
            clientStats = dataService.getClientDroppedMessages();
        }
        // Reset after each call, so only the one update that follows a filter edit skips the
        // reload.
        clientFilterChanged = false;
    }

    /**
     * Prefix match with String.startsWith, case-sensitive and anchored at the start. Filter "sen"
     * keeps "sensor-1" but not "Sensor-1" or "my-sensor". Order follows the map's key iteration,
     * since sorting happens on the grid.
     */
    private @NotNull List<String> filteredClientIds() {
        final List<String> clientIds = Lists.newArrayList(clientStats.keySet());
        final List<String> filteredClients = new ArrayList<>();
        for (final String clientId : clientIds) {
            if (clientIdFilterText == null || clientIdFilterText.isEmpty() || clientId.startsWith(clientIdFilterText)) {
                filteredClients.add(clientId);
            }
        }
        return filteredClients;
    }

    /**
     * Same pipeline as updateClientTable, with three counters instead of six. The sort here runs
     * even when the table is empty.
     */
    public void updateGroupTable() {

        refreshGroupDataIfNeeded();

        final List<String> filteredGroupNames = filteredGroupNames();

        int groupCount = filteredGroupNames.size();
        long internalErrors = 0;
        long clientQueueFull = 0;
        long qos0MemoryExceeded = 0;

        // Each group name set as an item must be a key of groupStats, because the formatters look
        // it up there.
        groupTable.setItems(filteredGroupNames);

        for (final String group : filteredGroupNames) {
            final GroupDroppedMessageMetrics counts = groupStats.get(group);
            if (counts != null) {
                internalErrors += counts.getSharedInternalErrorCount();
                clientQueueFull += counts.getSharedClientQueueFullCount();
                qos0MemoryExceeded += counts.getSharedQos0MemoryExceededCount();
            }
        }

        if (groupCount == 0) {
            groupTable.addStyleName("hmq-empty-table");
            groupTable.setFooterVisible(false);
        } else {
            groupTable.removeStyleName("hmq-empty-table");
            groupTable.setFooterVisible(true);

            // As in the client footer, these names must match the shared type descriptions used as
            // column ids.
            groupTable.getFooterRow(0).getCell("Shared Group").setText("Shared subscription group count: " + groupCount);
            groupTable.getFooterRow(0).getCell("Internal Error").setText(numberFormat.format(internalErrors));
            groupTable.getFooterRow(0).getCell("Client Message Queue Full").setText(numberFormat.format(clientQueueFull));
            groupTable.getFooterRow(0).getCell("QoS 0 Memory Exceeded").setText(numberFormat.format(qos0MemoryExceeded));
        }
        groupTable.sort("Shared Group");
        // Same height rule as the client table: for 10 groups, (10 + 1) * 21 + 62 = 293 px, with a
        // fixed 608 px above 25 groups.
        if (groupCount <= 25) {
            groupTable.setHeight((groupCount + 1) * ROW_HEIGHT + HEADER_HEIGHT, Unit.PIXELS);
        } else {
            groupTable.setHeight(608, Unit.PIXELS);
        }
    }

    /**
     * Same flag handling as refreshClientDataIfNeeded, applied to the group map and the group
     * filter.
     */
    private void refreshGroupDataIfNeeded() {
        groupTable.addStyleName("hmq-empty-table");
        // a filter change only re-filters the data already loaded
        if (!groupFilterChanged) {
            groupStats = dataService.getSharedGroupDroppedMessages();
        }
        groupFilterChanged = false;
    }

    /**
     * Keeps groups whose name starts with groupFilterText, case-sensitive. A null or empty filter
     * keeps every group.
     */
    private @NotNull List<String> filteredGroupNames() {
        final List<String> groupNames = Lists.newArrayList(groupStats.keySet());
        final List<String> filteredGroups = new ArrayList<>();
        for (final String group : groupNames) {
            if (groupFilterText == null || groupFilterText.isEmpty() || group.startsWith(groupFilterText)) {
                filteredGroups.add(group);
            }
        }
        return filteredGroups;
    }

    /**
     * Called once per cell for the shared type columns. The group name must be a key of
     * groupStats.
     */
    private String formatSharedGroupValue(final DroppedMessageType type, final String sharedGroup) {
        switch (type) {
            case SHARED_CLIENT_MESSAGE_QUEUE_FULL:
                return numberFormat.format(groupStats.get(sharedGroup).getSharedClientQueueFullCount());
            case SHARED_INTERNAL_ERROR:
                return numberFormat.format(groupStats.get(sharedGroup).getSharedInternalErrorCount());
            // Any type not matched above, which is the shared QoS 0 memory-exceeded column in
            // normal use, shows the QoS 0 memory counter.
            default:
                return numberFormat.format(groupStats.get(sharedGroup).getSharedQos0MemoryExceededCount());
        }
    }

    /**
     * Converts the group's last update time through UiUtils and formats it with the shared
     * date-time pattern.
     */
    private String formatSharedLastDropped(final String sharedGroup) {
        return UiUtils.toLocalDateTime(groupStats.get(sharedGroup).getLastUpdateTime()).format(FormatConstants.DATE_TIME_FORMAT);
    }

    private String formatSharedFirstDropped(final String sharedGroup) {
        return UiUtils.toLocalDateTime(groupStats.get(sharedGroup).getStartTime()).format(FormatConstants.DATE_TIME_FORMAT);
    }

    /**
     * Maps a non-shared type to its counter on the client's metrics. The client ID must be a key
     * of clientStats, because the lookup result is used without a null check.
     */
    private String formatClientValue(final DroppedMessageType type, final String clientId) {
        switch (type) {
            case EXTENSION_PREVENTED:
                return numberFormat.format(clientStats.get(clientId).getExtensionPreventedCount());
            case CLIENT_MESSAGE_QUEUE_FULL:
                return numberFormat.format(clientStats.get(clientId).getClientQueueFullCount());
            case QOS_0_CHANNEL_NOT_WRITABLE:
                return numberFormat.format(clientStats.get(clientId).getQos0ChannelNotWritableCount());
            case QOS_0_MEMORY_EXCEEDED:
                return numberFormat.format(clientStats.get(clientId).getQos0MemoryExceededCount());
            case MAX_PACKET_SIZE_EXCEEDED:
                return numberFormat.format(clientStats.get(clientId).getMaxPacketSizeExceededCount());
            // Any type not listed, INTERNAL_ERROR included, falls through to the internal error
            // count.
            default:
                return numberFormat.format(clientStats.get(clientId).getInternalErrorCount());

        }
    }

    private String formatClientLastDropped(final String clientId) {
        return UiUtils.toLocalDateTime(clientStats.get(clientId).getLastUpdateTime()).format(FormatConstants.DATE_TIME_FORMAT);
    }

    private String formatClientFirstDropped(final String clientId) {
        return UiUtils.toLocalDateTime(clientStats.get(clientId).getStartTime()).format(FormatConstants.DATE_TIME_FORMAT);
    }

    /**
     * Builds the ClientID cell for each row. clientDetailsEnabled and 25 are passed through to
     * UiUtils unchanged.
     */
    private Component createClientIdComponent(final String clientId) {
        return UiUtils.createTextComponent(clientDetailsEnabled, clientId, 25);
    }

    /**
     * Runs on every keystroke because of EAGER mode. It stores the new text and sets the flag
     * before updating, so the update re-filters the loaded groupStats without calling the service.
     */
    private void onGroupFilterChanged(final HasValue.ValueChangeEvent event) {
        groupFilterText = (String) event.getValue();
        groupFilterChanged = true;
        updateGroupTable();
        // Puts keyboard focus back on the filter field after the table has been rebuilt.
        groupFilterField.focus();

    }

    /**
     * Uses a raw AtomicReference, so the stored value is cast to SortDirection on each read. It
     * sorts with the current direction, then stores the opposite for the next click.
     */
    private void sortClientTable(final AtomicReference sortDirection, final Button.ClickEvent event) {
        clientTable.sort("ClientID", (SortDirection) sortDirection.get());
        sortDirection.set(((SortDirection) sortDirection.get()).getOpposite());
    }

    /**
     * Order matters: the text must be stored and the flag set before updateClientTable, or that
     * update would reload from the service and filter with the old text.
     */
    private void onClientIdFilterChanged(final HasValue.ValueChangeEvent event) {
        clientIdFilterText = (String) event.getValue();
        clientFilterChanged = true;
        updateClientTable();
        // Puts keyboard focus back on the client ID filter field after the rebuild.
        clientIdFilterField.focus();

    }
}

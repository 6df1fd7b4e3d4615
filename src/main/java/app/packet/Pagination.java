/*
 * Pages a client grid inside a Vaadin layout. It holds the page index, page size, sort and filter
 * state, asks the client service for one page of clients and the filtered total, and works out the
 * page count from them. The bar is a row of per-page dropdown, Prev, button "1", numbered buttons,
 * the last-page button and Next, kept in fixed positions so numbered buttons can be inserted by
 * index. Callers must set the session context and container before initialize or refreshClients.
 * Click listeners in other classes drive page changes through the public setters,
 * updateButtonsForPage, selectPageButton and updateNavButtons.
 */
package app.packet;

import annotation.NotNull2;

import app.controlcenter2.ControlCenterService2;
import app.pagination.CompactPageListener;
import app.pagination.ExpandedPageListener;
import app.pagination.FirstPageListener;
import app.pagination.LastPageListener;
import app.pagination.NextPageListener;
import app.pagination.PrevPageListener;
import app.view.BaseView;
import ui.callbacks.LoginResultCallback;
import client.model.ClientInfo;
import client.model.ClientServiceProvider;
import client.model.ClientServiceProviderImpl;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import controlcenter.auth.PermissionChecks;

import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

public class Pagination extends HorizontalLayout {


    private static final int INITIAL_PAGE = 0;

    /**
     * One of the dropdown choices set in setupPerPageDropdown (10, 25, 50, 75), so the first
     * selection matches an offered value.
     */
    private static final int DEFAULT_PAGE_SIZE = 25;

    /**
     * Page 1 has its own button, so numbered buttons start at page 2.
     */
    private static final int FIRST_NUMBERED_PAGE = 2;

    /**
     * Compact mode shows exactly this many sliding numbered buttons.
     */
    private static final int PAGE_BUTTON_COUNT = 5;

    private static final int MIN_PAGE = 1;

    private static final int FIRST_BUTTON_PAGE = 2;

    private static final int NO_SELECTION = 0;

    private static final int MIN_PAGED_PAGE_COUNT = 2;

    /**
     * Number of pages, recomputed by updatePageCount from totalItems and pageSize; zero until the
     * first count.
     */
    private int pageCount;

    /**
     * True when rebuildPageButtons found seven or fewer pages and made one fixed button per page;
     * false in compact mode, where five buttons get sliding captions.
     */
    private boolean expandedPaging;

    private Label pageInfoLabel;

    private int totalItems;

    private ComboBox<Integer> perPageDropdown;

    private Button prevButton;

    private Button firstButton;

    private Button lastButton;

    private Button nextButton;

    /**
     * Zero-based page index passed to getClients; initialize shows it plus one in the label.
     */
    private int currentPage = INITIAL_PAGE;

    private int pageSize = DEFAULT_PAGE_SIZE;

    private ClientGrid clientTable;

    private VerticalLayout container;

    private final NumberFormat numberFormat = NumberFormat.getInstance();

    private Button refreshButton;

    /**
     * Numbered page buttons keyed by page number from 2 up; in compact mode the keys stay 2 to 6
     * while their captions change. TreeMap keeps the values in page order.
     */
    private Map<Integer, Button> pageButtons;

    /**
     * Maps column name to filter text; hasActiveFilters expects String keys and values.
     */
    private Map<String, Object> filters = new HashMap<>();

    private SortDirection sortDirection = SortDirection.ASCENDING;

    private String sortField = "Client ID";

    private String searchText = "";

    private LocalDateTime lastUpdated;

    private final ControlCenterService2 configService;

    private BaseView sessionContext;

    private final ClientServiceProvider clientService;

    @Inject
    public Pagination(@NotNull2 final ControlCenterService2 configService,
                      @NotNull2 final ClientServiceProviderImpl clientService) {
        this.configService = configService;
        this.clientService = clientService;

    }

    /**
     * Resets to the first page, starts the service reload and returns a separate future that is
     * completed through LoginResultCallback, not the service future itself.
     */
    public ListenableFuture<Boolean> reloadAsync(boolean showErrors) {
        currentPage = 0;
        final ListenableFuture<Boolean> future = clientService.reload(showErrors);
        return bindFuture(future, clientService);
    }

    /**
     * The callback runs on directExecutor, so it executes on whichever thread completes the reload
     * future. It receives this pagination, the service and the settable future that callers get
     * back.
     */
    private ListenableFuture<Boolean> bindFuture(final ListenableFuture<Boolean> future,
                                                 final ClientServiceProvider clientService) {
        final SettableFuture<Boolean> listenableFuture = SettableFuture.create();
        Futures.addCallback(future, new LoginResultCallback(this, clientService, listenableFuture),
                MoreExecutors.directExecutor());
        return listenableFuture;
    }


    /**
     * When the service reports it needs a reload, clicking the refresh button hands the work to
     * that button's listener and nothing else happens here. Otherwise the existing grid is only
     * refilled when no new grid is requested and no filter is active. In any other case a new
     * ClientGrid is built with the current user's permissions and placed at container index 1, or
     * 0 when the container is empty.
     */
    public void refreshClients(final boolean createNewClientGrid) {

        if (clientService.needsReload()) {
            refreshButton.click();
        } else {
            final boolean filtersActive;
            boolean hasAccessLevelC = false;
            boolean hasPermissionI = false;
            // The UI session lock is held for the whole grid update and released in the finally
            // block; without a UI or session the update runs unlocked.
            if (sessionContext.getUI() != null && sessionContext.getUI().getSession() != null) {
                sessionContext.getUI().getSession().lock();
            }
            filtersActive = hasActiveFilters();
            try {
                if (!createNewClientGrid && !filtersActive) {
                    updateClientList();
                } else {
                    if (container.getComponentIndex(clientTable) > -1) {
                        container.removeComponent(clientTable);
                    }
                    if (sessionContext.getUI() != null && sessionContext.getUI().getSession() != null) {
                        final String username = sessionContext.getUsername(sessionContext.getUI());
                        // Both permissions stay false when there is no UI or session, so the grid
                        // is then built without them.
                        hasAccessLevelC = PermissionChecks.hasClientDetailAccess(configService, username);
                        hasPermissionI = PermissionChecks.canViewIp(configService, username);
                    }
                    clientTable = new ClientGrid(this, hasAccessLevelC, hasPermissionI);
                    updateClientList();

                    if (container.getComponentCount() < 1) {
                        container.addComponent(clientTable);
                    } else {
                        // Index 1 keeps the grid right after whatever component sits first in the
                        // container.
                        container.addComponent(clientTable, 1);
                    }
                }
            } finally {
                if (sessionContext.getUI() != null && sessionContext.getUI().getSession() != null) {
                    sessionContext.getUI().getSession().unlock();
                }
            }
        }
    }

    /**
     * A filter counts as active when Connection Status is anything other than "All", or any other
     * key has non-empty text. For example {Connection Status=All, Client ID=""} gives false, while
     * {Client ID="abc"} gives true. Keys and values must be Strings or the casts throw.
     */
    private boolean hasActiveFilters() {
        boolean filtersActive = false;
        for (final Map.Entry<String, Object> stringObjectEntry : filters.entrySet()) {
            final String value = (String) stringObjectEntry.getValue();
            final String key = (String) stringObjectEntry.getKey();
            if (key.equals("Connection Status") && !value.equals("All")) {
                filtersActive = true;
                break;
            } else if (!key.equals("Connection Status") && !value.isEmpty()) {
                filtersActive = true;
                break;
            }
        }
        return filtersActive;
    }

    /**
     * Loads the current page, then the filtered total, then recomputes the page count from that
     * total. The push sends the change to the browser only when the grid is attached to a UI.
     */
    private void updateClientList() {
        setClientItems(clientService.getClients(currentPage, pageSize, sortField, sortDirection, filters));
        setTotalItems(clientService.getClientCount(filters));
        updatePageCount();
        if (clientTable.getUI() != null) {
            clientTable.getUI().push();
        }
    }

    private void setClientItems(final List<ClientInfo> clients) {
        this.clientTable.setItems(clients);
        // Sizes the grid to exactly the number of rows on this page.
        this.clientTable.setVisibleRows(clients.size());
    }

    /**
     * Order matters here. updatePageInfo creates pageInfoLabel before applyStyles styles it.
     * Components are added as dropdown, Prev, then 1, so numbered buttons land at index page + 1
     * before Last and Next are appended. Prev starts disabled because the view opens on page 1.
     */
    public void initialize() {
        if (sessionContext.getUI() != null && sessionContext.getUI().getSession() != null) {
            sessionContext.getUI().getSession().lock();
        }
        try {

            // Runs before createComponents, so perPageDropdown is still null and
            // setPaginationVisible skips it on this first call.
            updatePageInfo(currentPage + 1, pageSize, totalItems, MIN_PAGE);
            createComponents();
            applyStyles();
            prevButton.setEnabled(false);
            addComponent(perPageDropdown);
            addComponent(prevButton);
            addComponent(firstButton);
            // rebuildPageButtons iterates the existing map to remove old buttons, so the map must
            // not be null by then.
            pageButtons = new TreeMap<>();
            rebuildPageButtons();
            setupPerPageDropdown();
            addListeners();
            addComponent(lastButton);
            addComponent(nextButton);
        } finally {
            if (sessionContext.getUI() != null && sessionContext.getUI().getSession() != null) {
                sessionContext.getUI().getSession().unlock();
            }
        }

    }

    private void addListeners() {
        prevButton.addClickListener(new PrevPageListener(this));
        nextButton.addClickListener(new NextPageListener(this));
        firstButton.addClickListener(new FirstPageListener(this));
        lastButton.addClickListener(new LastPageListener(this));
    }

    /**
     * Ceiling division: 51 items at 25 per page gives 2 full pages plus a remainder of 1, so 3
     * pages; 0 items gives 0 pages.
     */
    private synchronized void updatePageCount() {
        pageCount = totalItems / pageSize;
        if (totalItems % pageSize > 0) {
            pageCount++;
        }
    }

    /**
     * The pageCount parameter is shown as the current page, while the field this.pageCount is the
     * total. The end entry is the smaller of page size and total, so (1, 25, 60, 1) with 3 pages
     * reads "Entry 1-25 of 60 / Page 1 of 3". With zero total results the label says no clients
     * were found and the per-page dropdown is hidden. The label is created on the first call, and
     * later calls only change its value.
     */
    public void updatePageInfo(final int currentPage, final int perPageItemCount, final int totalResults, final int pageCount) {
        final int maxPageItemCount = perPageItemCount > totalResults ? totalResults : perPageItemCount;

        if (pageInfoLabel == null) {
            if (maxPageItemCount == 0) {
                setPaginationVisible(false);
                pageInfoLabel = new Label("<font>No Clients Found</font>", ContentMode.HTML);
            } else {
                setPaginationVisible(true);
                pageInfoLabel = new Label("Entry <font>" + currentPage + "</font>-<font>" + maxPageItemCount + "</font> of <font>" + totalResults + "</font> / " +
                        "Page <font>" + pageCount + "</font> of <font>" + this.pageCount + "</font>", ContentMode.HTML);
            }

        } else {
            if (maxPageItemCount == 0) {
                setPaginationVisible(false);
                pageInfoLabel.setValue("<font>No Clients Found</font>");
            } else {
                setPaginationVisible(true);
                pageInfoLabel.setValue("Entry <font>" + currentPage + "</font>-<font>" + maxPageItemCount + "</font> of <font>" + totalResults + "</font> / " +
                        "Page <font>" + pageCount + "</font> of <font>" + this.pageCount + "</font>");
            }
        }

    }

    private void setPaginationVisible(final boolean visible) {
        if (perPageDropdown != null) {
            perPageDropdown.setVisible(visible);
        }

    }

    /**
     * Seven or fewer pages (2 + 5) switch to expanded mode, with one button per page from 2 to
     * pageCount - 1; for example, 4 pages give buttons 2 and 3. More pages get five buttons keyed
     * 2 to 6, whose captions updateButtonsForPage later shifts. Old buttons are removed from the
     * layout first so stale ones never remain.
     */
    private void rebuildPageButtons() {
        expandedPaging = pageCount <= FIRST_NUMBERED_PAGE + PAGE_BUTTON_COUNT;
        for (final Button b : pageButtons.values()) {
            removeComponent(b);
        }
        pageButtons = new TreeMap<>();
        if (expandedPaging) {
            for (int i = FIRST_NUMBERED_PAGE; i < pageCount; i++) {
                addExpandedPageButton(pageButtons, i);
            }
        } else {
            for (int i = FIRST_NUMBERED_PAGE; i < FIRST_NUMBERED_PAGE + PAGE_BUTTON_COUNT; i++) {
                addCompactPageButton(pageButtons, i);
            }
        }
    }

    /**
     * Choosing a size stores it and calls updatePagination(false), which recomputes the pages and
     * clicks the first-page button. With fewer than two pages the dropdown is put directly into
     * the container instead of the bar.
     */
    private void setupPerPageDropdown() {
        perPageDropdown.setItems(10, 25, 50, 75);
        perPageDropdown.setTextInputAllowed(false);
        perPageDropdown.setEmptySelectionAllowed(false);
        perPageDropdown.setValue(pageSize);
        perPageDropdown.addValueChangeListener(value -> {
            pageSize = value.getValue();
            updatePagination(false);
        });
        if (pageCount < 2) {
            container.addComponent(perPageDropdown);
        }
    }

    /**
     * With more than one page, the last button shows the page count and the dropdown moves back to
     * index 0 so numbered buttons still sit at index page + 1. The bar is then inserted at
     * container index 2 if it is missing. With one page or none, the bar is removed and the
     * dropdown alone goes to container index 2. Unless waitForward is true, clicking the first
     * button fires the first-page listener.
     */
    public void updatePagination(final boolean waitForward) {
        updatePageCount();
        if (pageCount > 1) {
            lastButton.setCaption(String.valueOf(pageCount));
            styleButtonForPage(pageCount, lastButton);
            // styleButtonForPage replaces all style names, so the last-button style must be added
            // again after it.
            lastButton.addStyleName("hmq-pagination-button-last");
            removeComponent(perPageDropdown);
            addComponent(perPageDropdown, 0);
            rebuildPageButtons();
            if (container.getComponentIndex(this) == -1) {
                container.addComponent(this, 2);
            }
        } else {
            container.removeComponent(this);
            if (perPageDropdown != null) {
                container.addComponent(perPageDropdown, 2);
            }
        }
        if (firstButton != null && !waitForward) {
            firstButton.click();
        }

    }

    /**
     * Computes where the five sliding captions start, keeping them within 2 to pageCount-1. With
     * 20 pages: page 1 to 3 shows 2 to 6, page 10 shows 8 to 12, and page 17 to 20 shows 15 to 19.
     * This expects pageButtons keyed 2 to 6, as built in compact mode.
     */
    public void updateButtonsForPage(final int page) {
        int indexShift = 0;
        if (page < FIRST_NUMBERED_PAGE) {//NOSONAR
            indexShift = 1;
        } else if (page == FIRST_NUMBERED_PAGE) {
            indexShift = 0;
        } else if (page == FIRST_NUMBERED_PAGE + 1) {
            indexShift = -1;
        } else if (page < pageCount - 2) {
            indexShift = -2;
        } else if (page == pageCount - 2) {
            indexShift = -3;
        } else if (page == pageCount - 1) {
            indexShift = -4;
        } else {
            indexShift = -5;
        }
        updateButtonCaptions(page, indexShift);
    }

    /**
     * Slot keys 2 to 6 receive captions from page + offset up to page + offset + 4. A slot whose
     * caption equals the page also gets the selected style, added after styleButtonForPage because
     * that call resets style names.
     */
    private void updateButtonCaptions(final int page, final int offset) {
        int shift = offset;
        for (int i = FIRST_NUMBERED_PAGE; i < FIRST_NUMBERED_PAGE + PAGE_BUTTON_COUNT; i++, shift++) {
            final Button b = pageButtons.get(i);
            final int value = page + shift;
            b.setCaption(String.valueOf(value));
            styleButtonForPage(value, b);
            if (value == page) {
                b.addStyleName("selected");
            }
        }
    }

    private void createComponents() {
        perPageDropdown = new ComboBox<>();
        prevButton = new Button("<< Prev");
        firstButton = new Button("1");
        lastButton = new Button(String.valueOf(pageCount));
        nextButton = new Button("Next >>");
    }

    private void applyStyles() {
        pageInfoLabel.addStyleName("hmq-pagination-pageinfo");
        perPageDropdown.addStyleName("hmq-pagination-max-per-page");
        prevButton.addStyleName("hmq-pagination-button");
        prevButton.addStyleName("hmq-pagination-button-previous");
        firstButton.addStyleName("hmq-pagination-button");
        firstButton.addStyleName("hmq-pagination-button-one");
        firstButton.addStyleName("selected");
        // lastButton was created with the page count at that moment as its caption, and its width
        // style is chosen from that count.
        styleButtonForPage(pageCount, lastButton);
        lastButton.addStyleName("hmq-pagination-button-last");
        nextButton.addStyleName("hmq-pagination-button");
        nextButton.addStyleName("hmq-pagination-button-next");
    }

    /**
     * Picks a wider style by digit count: up to 99 plain, 100 to 999 small, 1000 to 9999 medium,
     * 10000 to 99999 large, and above that extra large; page 1500, for example, is medium.
     * setStyleName replaces every previous style name, including selected.
     */
    void styleButtonForPage(final int page, final Button button) {
        if (page > 99999) {
            button.setStyleName("hmq-pagination-button-extra-large");
        } else if (page > 9999) {
            button.setStyleName("hmq-pagination-button-large");
        } else if (page > 999) {
            button.setStyleName("hmq-pagination-button-medium");
        } else if (page > 99) {
            button.setStyleName("hmq-pagination-button-small");
        } else {
            button.setStyleName("hmq-pagination-button");
        }
    }

    /**
     * Matches by caption, not map key, because compact captions no longer equal their keys. It
     * adds the style without removing it from other buttons; clearSelection does that.
     */
    public void selectPageButton(final int page) {
        for (Button pageButton : pageButtons.values()) {
            if (pageButton.getCaption().equals(String.valueOf(page))) {
                pageButton.addStyleName("selected");
            }
        }
    }

    private void addExpandedPageButton(final Map<Integer, Button> pageButtons, final int page) {
        final Button pageButton = new Button(String.valueOf(page));
        styleButtonForPage(page, pageButton);
        pageButtons.put(page, pageButton);
        pageButton.addClickListener(new ExpandedPageListener(page, this));
        addComponent(pageButton, page + 1);//add the button at actual index in the component array, +1 for offset
    }

    private void addCompactPageButton(final Map<Integer, Button> pageButtons, final int page) {
        final Button pageButton = new Button(String.valueOf(page));
        styleButtonForPage(page, pageButton);
        pageButtons.put(page, pageButton);
        pageButton.addClickListener(new CompactPageListener(page, this));
        addComponent(pageButton, page + 1);//add the button at actual index in the component array, +1 for offset
    }

    /**
     * Replaces the filter map, clears the grid filters when the map is empty, then recounts and
     * rebuilds pagination, which jumps to page 1. A single page holding more than 10 items shows
     * the dropdown again so a smaller page size can split it.
     */
    public void applyFilters(final Map<String, Object> filters) {
        this.filters = filters;
        if (filters.isEmpty()) {
            clientTable.clearFilters();
        }
        setTotalItems(clientService.getClientCount(filters));
        updatePagination(false);
        if (pageCount < 2 && totalItems > 10) {
            perPageDropdown.setVisible(true);
        }
    }

    public void clearSelection() {
        for (Button pageButton : pageButtons.values()) {
            pageButton.removeStyleName("selected");
        }
        firstButton.removeStyleName("selected");
        lastButton.removeStyleName("selected");
    }

    /**
     * The page 1 check comes first, so a single page leaves Next enabled and Prev disabled. The
     * last page disables Next, and any other page enables both.
     */
    public void updateNavButtons(final int currentPage, final int pageCount) {
        if (currentPage == 1) {
            nextButton.setEnabled(true);
            prevButton.setEnabled(false);
        } else if (currentPage == pageCount) {
            prevButton.setEnabled(true);
            nextButton.setEnabled(false);
        } else {
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
        }
    }

    public boolean isExpandedPaging() {
        return expandedPaging;
    }


    public int getPageSize() {
        return pageSize;
    }

    public ComboBox<Integer> getPerPageDropdown() {
        return perPageDropdown;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public ClientGrid getClientTable() {
        return clientTable;
    }

    public Button getFirstButton() {
        return firstButton;
    }

    public Button getLastButton() {
        return lastButton;
    }

    public Map<Integer, Button> getPageButtons() {
        return pageButtons;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public Button getPrevButton() {
        return prevButton;
    }

    public void setCurrentPage(final int currentPage) {
        this.currentPage = currentPage;
    }

    public void setSortDirection(final SortDirection sortDirection) {
        this.sortDirection = sortDirection;
    }

    public SortDirection getSortDirection() {
        return sortDirection;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(final String sortField) {
        this.sortField = sortField;
    }

    public int getPageCount() {
        return pageCount;
    }

    public Label getPageInfoLabel() {
        return pageInfoLabel;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    void setClientTable(final ClientGrid clientTable) {
        this.clientTable = clientTable;
    }

    public void setContainer(final VerticalLayout container) {
        this.container = container;
    }

    public VerticalLayout getContainer() {
        return container;
    }

    private void setTotalItems(final int totalItems) {
        this.totalItems = totalItems;
    }


    public Map<String, Object> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, Object> filters) {
        this.filters = filters;
    }


    public LocalDateTime getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(LocalDateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public BaseView getSessionContext() {
        return sessionContext;
    }

    public void setSessionContext(BaseView sessionContext) {
        this.sessionContext = sessionContext;
    }

    public void setRefreshButton(Button refreshButton) {
        this.refreshButton = refreshButton;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}

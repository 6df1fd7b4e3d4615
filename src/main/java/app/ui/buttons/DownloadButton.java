/*
 * Download button for table export data: clicks go to a TableDownloadListener built from the data,
 * export settings and executor, and the same listener is on the event bus while the button is
 * attached.
 */
package app.ui.buttons;

import app.event.CountingEventBus;

import tabledownload.TableDownloadListener;

import export.data.ExportData;

import export.settings.ExportSettings;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

public class DownloadButton extends Button {

    private final CountingEventBus eventBus;
    private final TableDownloadListener downloadListener;

    public DownloadButton(final String title, final ExportData data, final String style,
                          final UI ui, final ExportSettings exportSettings,
                          final ListeningExecutorService mainService, final CountingEventBus eventBus) {
        super(title);
        this.eventBus = eventBus;
        setVisible(true);
        setStyleName(style);
        setIcon(FontAwesome.DOWNLOAD);
        downloadListener = new TableDownloadListener(data, ui, exportSettings, mainService, eventBus);
        addClickListener(downloadListener);
    }

    @Override
    public void attach() {
        // Registration follows attach and detach, so the listener only gets bus events while the
        // button is in a UI and is released when the button is removed.
        eventBus.register(downloadListener);
        super.attach();
    }

    @Override
    public void detach() {
        eventBus.unregister(downloadListener);
        super.detach();
    }
}

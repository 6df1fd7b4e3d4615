/*
 * Vaadin label with a fixed id and style that reads "No current snapshot available." until callers
 * replace it; HTML mode lets later text carry markup.
 */
package app.packet;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

public class SnapshotTimestampLabel extends Label {

    public SnapshotTimestampLabel(){
        super("No current snapshot available.");
        setSizeUndefined();
        applyDefaults();
    }

    private void applyDefaults(){
        this.setId("hmq-clients-snapshot-timestamp");
        this.setStyleName("hmq-clients-snapshot-timestamp");
        this.setContentMode(ContentMode.HTML);
    }
}

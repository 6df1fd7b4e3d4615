package app.ui.buttons;

import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Link;

/**
 * Link whose target is a javascript: URL that copies the text of the first element with class
 * hmq-popup-textarea to the clipboard.
 */
public class CopyToClipboardLink extends Link {

    private final static String SELECT_TEXT_SCRIPT = "var copyTextarea = document.querySelector('.hmq-popup-textarea'); copyTextarea.removeAttribute('disabled'); copyTextarea.select();";
    private final static String COPY_COMMAND_SCRIPT = "try{document.execCommand('copy');} catch(e) {console.log('Unable to copy');}";
    private final static String DISABLE_TEXTAREA_SCRIPT = "copyTextarea.setAttribute('disabled', 'disabled');";

    public CopyToClipboardLink() {
        // The scripts must run in this order: the first declares copyTextarea and enables it so it
        // can be selected, then the copy runs, then the last disables it again; copy errors only
        // reach the browser console.
        super("Copy to clipboard", new ExternalResource("javascript:" + SELECT_TEXT_SCRIPT + COPY_COMMAND_SCRIPT + DISABLE_TEXTAREA_SCRIPT));
        setStyleName("hmq-content-button");
        addStyleName("hmq-confirm-no");
        setIcon(FontAwesome.CLIPBOARD);
    }
}

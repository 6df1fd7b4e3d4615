package app.script;

/**
 * Builds the page scripts the Control Center sends to the browser.
 */
public class ScriptBuilder {

    private ScriptBuilder() {
    }

    /**
     * Runs the given statements when the browser is about to leave the page: a value they return
     * makes the browser ask before leaving. When the page is left, the page's {@code aboutToClose}
     * function closes the UI.
     */
    public static String wrap(final String script) {
        return "window.onbeforeunload = function() { " + script + " };"
                + " window.onunload = function() { if (window.aboutToClose) { aboutToClose(); } };";
    }
}

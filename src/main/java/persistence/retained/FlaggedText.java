package persistence.retained;

/**
 * A text, possibly null, with a flag that says whether it is valid.
 */
public class FlaggedText {

    private final boolean valid;
    private final String text;

    public FlaggedText(final boolean valid, final String text) {
        this.valid = valid;
        this.text = text;
    }

    public boolean isValid() {
        return valid;
    }

    public String getText() {
        return text;
    }
}

package message;

import labels.LabelKind;
import request.Request;

/**
 * A log line that one node sends to be written in another node's log.
 */
public class LabeledText implements Request {

    private final String text;
    private final LabelKind kind;

    public LabeledText(final String text, final LabelKind kind) {
        this.text = text;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return "LabeledText";
    }

    public String getText() {
        return text;
    }

    public LabelKind getKind() {
        return kind;
    }
}

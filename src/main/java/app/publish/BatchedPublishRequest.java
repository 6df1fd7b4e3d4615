/*
 * Groups a list of publish messages with the message they come from, so the batch travels as one
 * request. The list reference is stored as given, so changes made to it after construction show
 * through getMessages.
 */
package app.publish;

import request.Request;

import message.Message;

import publish.PublishMessage;

import java.util.List;

public class BatchedPublishRequest implements Request {

    private final Message source;
    private final List<PublishMessage> messages;

    public BatchedPublishRequest(final Message source, final List<PublishMessage> messages) {
        this.source = source;
        this.messages = messages;
    }

    @Override
    public String getName() {
        return "BatchedPublishRequest";
    }

    public Message getSource() {
        return source;
    }

    public List<PublishMessage> getMessages() {
        return messages;
    }
}

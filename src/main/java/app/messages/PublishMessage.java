package app.messages;

/**
 * A published message as the topic tree hands it out, such as the retained message of a topic.
 */
public class PublishMessage {
}

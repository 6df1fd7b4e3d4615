package payload;

/**
 * What a client queue holds for its client: a message to publish.
 */
public interface Payload {
}

/*
 * Class with no fields or methods; every instance carries no data.
 */
package events.client;

public class EmptyEvent {

}

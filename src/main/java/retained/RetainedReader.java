package retained;

import com.google.inject.ImplementedBy;

import app.connection.ConnectionCounter;

/**
 * Read access to the number of MQTT connections currently open on this node.
 */
@ImplementedBy(ConnectionCounter.class)
public interface RetainedReader {

    long getCount();
}

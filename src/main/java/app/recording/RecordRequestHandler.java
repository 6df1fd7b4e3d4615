/*
 * Records a count reported by another node. The count's int value goes to the RequestRecorder
 * under the sender's id, and the caller is then acknowledged. Any exception on the way is logged
 * and answered with FAILED.
 */
package app.recording;

import annotation.NotNull;
import app.recorder.RequestRecorder;
import app.request.RequestReceiver;
import counts.Count;
import response.ResponseListener;
import response.ResponseStatus;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public class RecordRequestHandler implements RequestReceiver<Count> {

    private static final Logger log = LoggerFactory.getLogger(RecordRequestHandler.class);

    private final RequestRecorder recorder;

    @Inject
    public RecordRequestHandler(RequestRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void receive(@NotNull Count request, @NotNull ResponseListener response, @NotNull String senderId) {
        // The null checks sit inside the try, so a null request or sender id ends as a logged
        // FAILED reply, not as an exception thrown to the caller.
        try {
            checkNotNull(request, "Request must not be null");
            checkNotNull(response, "Response must not be null");
            checkNotNull(senderId, "Sender must not be null");

            int requests = request.getValue();
            // The recorder receives only the plain int and the sender id, never the Count object.
            this.recorder.record(senderId, requests);
            response.acknowledge();
        } catch (Exception exception) {
            log.error("Exception in recording request handling", exception);
            response.respond(ResponseStatus.FAILED);
        }
    }
}

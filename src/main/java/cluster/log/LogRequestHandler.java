/*
 * Writes a log line sent by another cluster node into the local log at the level the request
 * names, then acknowledges the request.
 */
package cluster.log;

import app.request.RequestReceiver;

import annotation.NotNull;

import response.ResponseListener;

import message.LabeledText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogRequestHandler implements RequestReceiver<LabeledText> {

    private static final Logger logger = LoggerFactory.getLogger(LogRequestHandler.class);

    @Override
    public void receive(@NotNull LabeledText request, @NotNull ResponseListener response, @NotNull String source) {
        logger.trace("Received log request from node {}", source);

        // A kind that matches none of the five cases logs nothing, yet the acknowledgement below
        // is still sent.
        switch (request.getKind()) {
            case TRACE:
                logger.trace(request.getText());
                break;
            case DEBUG:
                logger.debug(request.getText());
                break;
            case INFO:
                logger.info(request.getText());
                break;
            case WARN:
                logger.warn(request.getText());
                break;
            case ERROR:
                logger.error(request.getText());
                break;
        }

        // The acknowledgement follows the switch for every kind, so the sender gets a reply
        // whether or not text was logged.
        response.acknowledge();
    }
}

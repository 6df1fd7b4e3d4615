/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.async.Async;

import java.time.Duration;

/**
 * Lets a {@code MessageConsumer} finish its message later: the message counts as consumed when
 * the extension resumes it, or as timed out when the timeout passes first.
 */
public interface ConsumerOutput {

    Async<ConsumerOutput> async();

    Async<ConsumerOutput> async(Duration timeout);
}

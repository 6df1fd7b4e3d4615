/*
 * Output given to an extension consumer for one message. It inherits the async handling from
 * AsyncOutputBase. ConsumerMessageProcessor asks it afterwards whether the consumer went async and
 * takes its future. The only override is the default timeout for async().
 */
package extension.consumer;

import annotation.NotNull2;

import async.AsyncOutputBase;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

import context.ConsumerContext;

import java.time.Duration;

public class ConsumerOutputImpl extends AsyncOutputBase<ConsumerOutput> implements ConsumerOutput {

    public ConsumerOutputImpl(final @NotNull2 ConsumerContext consumerContext) {
        super(consumerContext);
    }

    // Without an explicit timeout the async consumer is given one year
    @Override
    public @NotNull Async<ConsumerOutput> async() {
        return this.async(Duration.ofDays(365));
    }
}

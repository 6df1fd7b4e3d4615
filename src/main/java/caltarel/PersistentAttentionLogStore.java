/*
 * Keeps an in-memory copy of the alarms fetched from an asynchronous message source and refreshes
 * it in the background. After injection, init creates an empty list and schedules
 * writeAttentionLog at a fixed delay taken from configuration. Each run requests the source's
 * value and, on success, swaps in a new list, while getEntries hands out whichever list is
 * current. The field is volatile so that readers on other threads see each swap.
 */
package caltarel;

import app.executor.BackgroundExecutorQualifier;
import app.sysmessage.AsyncMessageSource;

import config.ConfigReader;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.Label;
import annotation.NotNull2;
import annotation.Nullable2;

import errors.ErrorReporter;

import alarm.Alarm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
@Label
public class PersistentAttentionLogStore implements AttentionLogStore {

    private static final Logger LOG = LoggerFactory.getLogger(PersistentAttentionLogStore.class);

    /**
     * The list is replaced as a whole rather than mutated, and it stays null until init runs.
     */
    private volatile CopyOnWriteArrayList<Alarm> entries;

    private final ListeningScheduledExecutorService scheduler;

    private final ListeningExecutorService executor;

    private final ConfigReader configService;

    private final AsyncMessageSource repository;

    @Inject
    public PersistentAttentionLogStore(@BackgroundExecutorQualifier final ListeningScheduledExecutorService scheduler,
                                       @BackgroundExecutorQualifier final ListeningExecutorService executor,
                                       final ConfigReader configService,
                                       final AsyncMessageSource repository) {

        this.scheduler = scheduler;
        this.executor = executor;
        this.configService = configService;
        this.repository = repository;
    }

    @PostConstruct
    public void init() {

        this.entries = new CopyOnWriteArrayList<>();

        // Milliseconds, used both as the first delay and as the gap between the end of one run and
        // the start of the next; with 5000, the first refresh starts five seconds after init.
        final int delay = configService.getInt("control-center.dashboard.attention_log.write.delay");

        scheduler.scheduleWithFixedDelay(() -> {
            // Catching here keeps the schedule alive, because a periodic task that throws is not
            // run again.
            try {
                writeAttentionLog();
            } catch (final Exception exception) {
                LOG.debug("Exception thrown while writing attention log: ", exception);
            }
        }, delay,
                delay,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public List<Alarm> getEntries() {
        // Returns the live list object; a later refresh replaces the field but leaves a list
        // already handed out unchanged.
        return entries;
    }

    @Override
    public void writeAttentionLog() {

        // The request returns at once; its result is handled in the callback below, which runs on
        // the background executor.
        final ListenableFuture<List<Alarm>> fetchEntries = repository.getValue();

        Futures.addCallback(fetchEntries, new FutureCallback<List<Alarm>>() {

            public void storeEntries(@Nullable2 final List<Alarm> value) {

                // A null result keeps the previous list instead of clearing it.
                if (value == null) {
                    return;
                }

                entries = new CopyOnWriteArrayList<>(value);
            }

            @Override
            public void onFailure(@NotNull2 final Throwable throwable) {

                // A failed fetch is reported and logged, and the current entries stay as they
                // were.
                ErrorReporter.report(throwable);

                LOG.debug("Writing attention log failed: ", throwable);
            }

            @Override
            public void onSuccess(@Nullable2 final List<Alarm> value) {
                storeEntries(value);
            }

        }, executor);
    }
}

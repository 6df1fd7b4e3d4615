/*
 * Adds an informational alarm to a caller-supplied list while the import service reports a data
 * import running. collect and addImportMessage take the same path, and both always return null.
 */
package app.sysmessage;

import alarm.Alarm;
import alarm.MessageCategory;
import alarm.NotificationLevel;

import annotation.NotNull;
import annotation.Nullable;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import dataimport.DataImportService;

import java.util.List;

import javax.inject.Inject;

@LazySingleton
public class DataImportInProgressCollector implements MessageCollector<Void> {

    private final static String importMessage = "There is currently a data import in progress";
    @NotNull
    private final DataImportService importService;

    @Inject
    public DataImportInProgressCollector(@NotNull final DataImportService importService) {
        this.importService = importService;
    }

    @Override
    @Nullable
    public Void collect(@NotNull final List<Alarm> alarms) {

        return addImportMessage(alarms);
    }

    @Nullable
    public Void addImportMessage(@NotNull final List<Alarm> alarms) {
        // The import state is polled at call time, and each call stamps its alarm with that call's
        // clock time. Two calls during one import therefore yield two alarms with their own
        // timestamps.
        if (importService.isImportInProgress()) {
            alarms.add(new Alarm(
                    System.currentTimeMillis(), importMessage, NotificationLevel.INFO, MessageCategory.CONNECTION_LIMIT));
        }
        return null;
    }

}

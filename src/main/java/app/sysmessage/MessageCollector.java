/*
 * Contract for collectors that add alarms to a caller's list and return T.
 */
package app.sysmessage;

import alarm.Alarm;

import annotation.NotNull;
import annotation.Nullable;

import java.util.List;

public interface MessageCollector<T> {

    @Nullable
    T collect(@NotNull List<Alarm> messages);
}

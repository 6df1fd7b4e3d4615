/*
 * Contract for sources that deliver an alarm list through a future.
 */
package app.sysmessage;

import alarm.Alarm;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public interface AsyncMessageSource {

    ListenableFuture<List<Alarm>> getValue();
}

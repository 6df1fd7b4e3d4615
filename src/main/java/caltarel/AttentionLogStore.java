/*
 * Contract for a store that lists alarms and refreshes that list.
 */
package caltarel;

import annotation.Label;

import alarm.Alarm;

import java.util.List;

@Label
public interface AttentionLogStore {

    List<Alarm> getEntries();

    void writeAttentionLog();

}

/*
 * Store that keeps no alarms: reading yields null and refreshing does nothing.
 */
package caltarel;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.Label;

import alarm.Alarm;

import java.util.List;

@LazySingleton
@Label
public class EmptyAttentionLogStore implements AttentionLogStore {

    @Override
    public List<Alarm> getEntries() {
        return null;
    }

    @Override
    public void writeAttentionLog() {

    }
}

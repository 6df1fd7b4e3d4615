package caltarel;

import annotation.Label2;

import model.Alarm;

import java.util.List;

@Label2
public interface CaltaRelStore {

    /**
     * Implementations may return null; the empty store always does.
     */
    List<Alarm> getEntries();

    void writeCaltaRel();

}

package app.retry;

import state.RetryState;

import java.util.Map;

public class AllEnded {

    /**
     * Returns {@code true} if every state in the map is in the {@code END} phase.
     */
    public static boolean allEnded(Map<Integer, RetryState> state) {
        // An empty map yields true. A null state or phase throws NullPointerException.
        for (RetryState current : state.values()) {
            if (!current.getPhase().equals(RetryState.RetryPhase.END)) {
                return false;
            }
        }
        return true;
    }
}

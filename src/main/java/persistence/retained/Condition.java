/*
 * Builds boolean tests over a map of client handles and combines them into trees with and/or, so
 * that matches evaluates a whole tree against one map. The two leaf tests compare the map's values
 * with a single handle by reference identity. The combinators evaluate their left operand first
 * and short-circuit.
 */
package persistence.retained;

import annotation.NotNull2;

import com.google.common.base.Preconditions;

import java.util.Map;

abstract public class Condition {

    /**
     * The leaf conditions look only at the map's values; keys never affect a result.
     */
    public abstract boolean matches(Map<String, ClientHandle> clients);

    public static Condition allOf(ClientHandle client) {
        return new AllMatch(client);
    }

    public static Condition noneOf(ClientHandle client) {
        return new NoneMatch(client);
    }

    /**
     * Returns a new node and leaves this one unchanged, so one condition can sit inside several
     * trees.
     */
    public Condition and(Condition c1) {
        return new AndCondition(this, c1);
    }

    public Condition or(Condition c1) {
        return new OrCondition(this, c1);
    }

    static class AndCondition extends Condition {

        private final Condition c1;
        private final Condition c2;

        public AndCondition(@NotNull2 final Condition c1, @NotNull2 final Condition c2) {

            // A null operand fails here, at construction, rather than as a NullPointerException
            // later inside matches.
            Preconditions.checkNotNull(c1, "Condition must not be null");
            Preconditions.checkNotNull(c2, "Condition must not be null");
            this.c1 = c1;
            this.c2 = c2;
        }

        @Override
        public boolean matches(Map<String, ClientHandle> clients) {
            // c2 is not evaluated when c1 is false.
            return c1.matches(clients) && c2.matches(clients);
        }
    }

    static class OrCondition extends Condition {
        private final Condition c1;
        private final Condition c2;

        public OrCondition(@NotNull2 final Condition c1, @NotNull2 final Condition c2) {

            Preconditions.checkNotNull(c1, "Condition must not be null");
            Preconditions.checkNotNull(c2, "Condition must not be null");
            this.c1 = c1;
            this.c2 = c2;
        }

        @Override
        public boolean matches(Map<String, ClientHandle> clients) {
            // c2 is not evaluated when c1 is already true.
            return c1.matches(clients) || c2.matches(clients);
        }
    }

    static class AllMatch extends Condition {
        private final ClientHandle client;

        AllMatch(final ClientHandle client){
            this.client = client;
        }
        @Override
        public boolean matches(Map<String, ClientHandle> clients) {

            // Uses != on references, not equals, so an equal but distinct handle counts as a
            // mismatch. An empty map has no mismatches and yields true.
            for(ClientHandle other: clients.values()){
                if(other != client){
                    return false;
                }
            }
            return true;
        }
    }

    static class NoneMatch extends Condition {
        private final ClientHandle client;

        NoneMatch(final ClientHandle client){
            this.client = client;
        }
        @Override
        public boolean matches(Map<String, ClientHandle> clients) {

            // One identical reference anywhere among the values decides false. For an empty map
            // the loop never runs and the result is true.
            for(ClientHandle other: clients.values()){
                if(other == client){
                    return false;
                }
            }
            return true;
        }
    }
}

package types;

import com.google.common.collect.ImmutableSet;
import topic.Account;

/**
 * Class literals of generic types of subscriptions, which Java cannot write directly.
 */
public final class AccountTypes {

    private AccountTypes() {
    }

    /**
     * @return the class of a set of subscriptions.
     */
    @SuppressWarnings("unchecked")
    public static Class<ImmutableSet<Account>> accountSetClass() {
        return (Class<ImmutableSet<Account>>) (Class<?>) ImmutableSet.class;
    }
}

/*
 * An IntPredicate that returns true for 0 and false for every other int.
 */
package app.gateway.ble;

import java.util.function.IntPredicate;

// Matches the value zero
public final class ZeroPredicate implements IntPredicate {
    @Override
    public final boolean test(int value) {
        return value == 0;
    }
}

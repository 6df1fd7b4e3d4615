package license;

import annotation.Nullable2;

/**
 * Computes a fixed seed value from constant factors; the result is cached after the first call.
 */
public class LicenseSeed {

    static private int primaryFactor = 2;
    static private int secondaryFactor = 2;
    static private int tertiaryFactor = 3;
    static private int offset = 5;
    static private int scale = 1321;
    static private int seed = 132;
    static private int multiplier = 3;
    static private int multiplicand = 107;
    @Nullable2
    static private Integer seedCache = null;

    /**
     * Get the seed.
     * This value is calculated at runtime.
     *
     * @return the seed value
     */
    public static int getSeed() {
        // Computed once and then reused; later calls return the cached value unchanged.
        if (seedCache == null) {
            // Combines the helper terms with XOR. For example, computeBcdProduct gives 2 * 2 * 3 =
            // 12 and computeEfProduct gives 5 * 1321 = 6605.
            seedCache = (computeBcdProduct() * computeEfProduct()) ^ multiply(multiplicand, multiplier) ^ seed ^ computeMixedTerm();
        }
        return seedCache;
    }

    private static int computeMixedTerm() {
        // 2 * 2 * 2 * 24 * 3 * (132 + 5) = 78912 with the current factors, well inside int range;
        // larger factors could overflow silently.
        return primaryFactor * primaryFactor * primaryFactor * computeCubicTerm() * tertiaryFactor * (seed + offset);
    }

    private static int computeCubicTerm() {
        return primaryFactor * primaryFactor * primaryFactor * tertiaryFactor;
    }

    private static int multiply(final int a, final int b) {
        return b * a;
    }

    private static int computeEfProduct() {
        return offset * scale;
    }

    private static int computeBcdProduct() {
        return primaryFactor * secondaryFactor * tertiaryFactor;
    }

}

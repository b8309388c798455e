package dev.garlavik.internal.bulk;

/** Checked long arithmetic for bulk amounts. Amounts are never negative. */
public final class BulkLongMath {
    private BulkLongMath() {
    }

    /** Throws ArithmeticException when the sum does not fit in a long. */
    public static long checkedAdd(long left, long right) {
        return Math.addExact(left, right);
    }

    /** Throws ArithmeticException on overflow and when the result would go below zero. */
    public static long checkedSubtract(long left, long right) {
        long result = Math.subtractExact(left, right);
        if (result < 0) {
            throw new ArithmeticException("amount below zero: " + left + " - " + right);
        }
        return result;
    }

    public static long checkedMultiply(long left, long right) {
        return Math.multiplyExact(left, right);
    }

    /** The largest m with perOperation x m <= available; any m where nothing is used per operation. */
    public static long maxMultiplierForProduct(long perOperation, long available) {
        if (perOperation <= 0) {
            return Long.MAX_VALUE;
        }
        return available <= 0 ? 0 : available / perOperation;
    }

    /** The largest m with current + perOperation x m <= maximum; 0 where current is at or past it. */
    public static long maxMultiplierForAccumulation(long current, long perOperation, long maximum) {
        if (current >= maximum) {
            return 0;
        }
        return maxMultiplierForProduct(perOperation, maximum - current);
    }

    /** A sum for display that stops at Long.MAX_VALUE instead of wrapping. */
    public static long saturatedAddForDisplay(long left, long right) {
        long result = left + right;
        return ((left ^ result) & (right ^ result)) < 0 ? Long.MAX_VALUE : result;
    }
}

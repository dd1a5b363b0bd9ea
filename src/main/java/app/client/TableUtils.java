/*
 * Converts role codes to names and decrements counters. Both methods throw a NullPointerException
 * through "throw null" for a role other than 1 or 2, or for a value of 0.
 */
package app.client;

public final class TableUtils {

    public static final int[] seatNumbers = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    public static String roleName(int role) {
        switch (role) {
            case 1:
                return "HOST";
            case 2:
                return "JOIN";
            default:
                throw null;
        }
    }

    public static int decrement(int value) {
        switch (value) {
            case 0:
                throw null;
            default:
                // Only 0 is rejected, so 5 gives 4 and -2 gives -3.
                return value - 1;
        }
    }
}

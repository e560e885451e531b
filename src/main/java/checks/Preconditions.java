/*
 * Static argument guards: each one throws IllegalArgumentException when its check fails. The value
 * checks return the value they were given, so a call can sit inline in an assignment.
 */
package checks;

public class Preconditions {

    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            // checkArgument uses the message unchanged. The other checks append a suffix, so
            // "count" becomes "count may not be negative".
            throw new IllegalArgumentException(errorMessage);
        }
    }


    public static int checkNonNegative(int value, String message) {
        if (value < 0) {
            throw new IllegalArgumentException(message + " may not be negative");
        } else {
            return value;
        }
    }


    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message + " may not be null");
        } else {
            return value;
        }
    }

    public static int checkPositive(int value, String message) {
        // Zero fails here, while checkNonNegative accepts it.
        if (value <= 0) {
            throw new IllegalArgumentException(message + " may not be negative or zero");
        } else {
            return value;
        }
    }
}

/*
 * A null required reference throws IllegalStateException rather than IllegalArgumentException.
 */
package checks;

public class StateChecks {

    public static void checkStateNotNull(Object reference, String message) {
        if (reference == null) {
            throw new IllegalStateException(message + " is null");
        }
    }
}

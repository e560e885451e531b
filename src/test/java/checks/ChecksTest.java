/*
 * Pins down the exception type and exact message of each Preconditions and StateChecks check, and
 * that the value-taking checks return their input.
 */
package checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ChecksTest {

    @Test
    public void checkArgument() {
        // The message is ignored when the condition holds and is used verbatim when it fails.
        Preconditions.checkArgument(true, "unused");
        assertEquals("size is odd", assertThrows(IllegalArgumentException.class,
                () -> Preconditions.checkArgument(false, "size is odd")).getMessage());
    }

    @Test
    public void checkNonNegative() {
        // Zero passes this check but fails checkPositive; the given name is built into the
        // message.
        assertEquals(0, Preconditions.checkNonNegative(0, "count"));
        assertEquals("count may not be negative", assertThrows(IllegalArgumentException.class,
                () -> Preconditions.checkNonNegative(-1, "count")).getMessage());
    }

    @Test
    public void checkNotNull() {
        assertEquals("x", Preconditions.checkNotNull("x", "name"));
        // A null reference gives IllegalArgumentException, not NullPointerException; only
        // checkStateNotNull throws IllegalStateException.
        assertEquals("name may not be null", assertThrows(IllegalArgumentException.class,
                () -> Preconditions.checkNotNull(null, "name")).getMessage());
    }

    @Test
    public void checkPositive() {
        assertEquals(1, Preconditions.checkPositive(1, "width"));
        assertEquals("width may not be negative or zero", assertThrows(IllegalArgumentException.class,
                () -> Preconditions.checkPositive(0, "width")).getMessage());
    }

    @Test
    public void checkStateNotNull() {
        StateChecks.checkStateNotNull(new Object(), "listener");
        assertEquals("listener is null", assertThrows(IllegalStateException.class,
                () -> StateChecks.checkStateNotNull(null, "listener")).getMessage());
    }
}

/*
 * A lazy, memoized value: the first get runs the lookup under the lock, and every later get
 * returns that same value, null included.
 */
package results;

import kotlin.jvm.functions.Function0;

// Looks the service up once, on the first get.
public final class ServiceLookup {
    private final Function0<?> lookup;
    private Object value;
    private boolean done;

    public ServiceLookup(Function0<?> lookup) {
        this.lookup = lookup;
    }

    /**
     * If the lookup throws, done stays false, and the next get runs the lookup again.
     */
    public synchronized Object get() {
        if (!done) {
            value = lookup.invoke();
            done = true;
        }
        return value;
    }
}

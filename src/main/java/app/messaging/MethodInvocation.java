/*
 * Immutable pair of method name and arguments that PlatformChannel sends and hands to a
 * CallHandler.
 */
package app.messaging;

import java.util.Map;

// One method call on a PlatformChannel: the method name and its arguments (a map, or null).
public final class MethodInvocation {
    public final String method;
    public final Object arguments;

    public MethodInvocation(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Null arguments give null for any key; arguments that are not a Map make this cast throw
     * ClassCastException.
     */
    public Object argument(String key) {
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}

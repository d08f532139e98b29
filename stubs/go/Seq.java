// Stand-in for the Go mobile bindings' runtime (go.Seq, part of the sing-box core's native
// library that no registry here serves): it keeps the application context the bindings are given.
package go;

public final class Seq {
    public static Object context;

    public static void setContext(Object context) {
        // Only stored here, while gomobile's Seq hands the context to native code.
        Seq.context = context;
    }
}

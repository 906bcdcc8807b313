// Stand-in for gomobile's runtime class go.Seq; not the real library. Loads no native code, and
// with no native side there is no reference to count: the bindings' calls have nothing to do.
package go;

public final class Seq {
    private Seq() {}

    /** A Java object standing for a native one, known by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Called by each bound package's static initializer; nothing to load here. */
    public static void touch() {}

    public static void trackGoRef(int refnum, Proxy obj) {}

    public static void incGoRef(int refnum, Proxy obj) {}
}

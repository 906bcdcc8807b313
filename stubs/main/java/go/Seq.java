// Stand-in for gomobile's runtime class go.Seq; not the real library. Loads no native code:
// it only keeps the table of Java wrappers the generated bindings register by refnum.
package go;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private Seq() {}

    /** A Java object standing for a native one, known by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    // refnum -> wrapper; weak, so a dropped wrapper does not stay alive here.
    private static final Map<Integer, WeakReference<Proxy>> refs = new HashMap<>();

    /** Called by each bound package's static initializer; nothing to load here. */
    public static void touch() {}

    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        refs.put(refnum, new WeakReference<>(obj));
    }

    public static synchronized void incGoRef(int refnum, Proxy obj) {
        refs.put(refnum, new WeakReference<>(obj));
    }
}

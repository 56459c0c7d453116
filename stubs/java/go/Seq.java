/*
 * Stand-in for the Go binding runtime (the real one is generated with the engine, not published):
 * loads the engine library and keeps the native reference counts of the Java wrappers.
 */
package go;

import java.lang.ref.Cleaner;

public abstract class Seq {
    static { System.loadLibrary("gojni"); }

    private static final Cleaner cleaner = Cleaner.create();

    /** A Java wrapper of a native object. */
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {}

    /** The wrapper holds a reference to the native object until it is collected. */
    public static void trackGoRef(int refnum, Proxy obj) {
        incRef(refnum);
        cleaner.register(obj, () -> decRef(refnum));
    }

    /** One more reference, taken by the native side when the object is handed to it. */
    public static void incGoRef(int refnum, Proxy obj) {
        incRef(refnum);
    }

    static native void incRef(int refnum);

    static native void decRef(int refnum);
}

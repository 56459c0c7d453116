/*
 * Declares the native engine's entry points as static methods. ClashService starts and stops the
 * engine, and ClashClient wraps the query methods for the screens.
 */
package bridge;

import go.Seq;

/** The engine's functions. The engine is a native library; every call here crosses into it. */
public abstract class Bridge {
    static { Seq.touch(); }

    /**
     * Empty. Calling it only forces this class's static initializer to run, and with it Seq's.
     */
    public static void touch() {}

    /** Loads the config file at configPath and runs on it; throws with the reason when refused. */
    public static native void start(String configPath) throws Exception;

    public static native void stop();

    /** Bytes forwarded since the engine started. */
    public static native long queryBandwidth();

    public static native TunnelGeneral queryGeneral();

    /**
     * Hands each loaded group's name to names.add, one call per name. ClashClient collects these
     * names into a list.
     */
    public static native void queryProxyGroupNames(ProxyCollection names);

    /** The loaded group of that name, or null. */
    public static native ProxyGroupItem queryProxyGroup(String name);
}

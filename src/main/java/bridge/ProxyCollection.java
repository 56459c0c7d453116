/*
 * The engine calls this callback once per name. Kotlin callers pass a lambda in its place.
 */
package bridge;

/**
 * Receives names one at a time from the engine: a group's proxies (ProxyGroupItem.queryAllProxies)
 * or the loaded proxy groups (Bridge.queryProxyGroupNames).
 */
public interface ProxyCollection {
    void add(String name);
}

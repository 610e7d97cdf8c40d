/*
 * Callbacks telling a listener when a service is created or destroyed.
 */
package util;

public interface LifeCycleEvents {
    void onServiceCreated();
    void onServiceDestroyed();
}

/*
 * Callback interface reporting how a route load ended: failed, interrupted or succeeded.
 */
package org.tallemex.service;

public interface LoadListener {
    void loadFailed();
    void loadInterrupted();
    void loadSucceeded();
}

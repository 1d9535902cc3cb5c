package org.tallemex.util;

/**
 * Callbacks for CredentialServerTask.
 */
public interface CredentialServerTaskInterface {
    /**
     * Called before the task runs.
     */
    void onPreExecute();

    /**
     * Called with the result code when the task has finished.
     */
    void onPostExecute(Integer result);

    /**
     * Called with the result code when the task was cancelled.
     */
    void onCancelled(Integer result);
}

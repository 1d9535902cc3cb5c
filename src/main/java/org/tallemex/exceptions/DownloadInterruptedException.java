/*
 * Checked exception with no fields or message, used to signal that a download was interrupted.
 */
package org.tallemex.exceptions;

public class DownloadInterruptedException extends Exception {
}

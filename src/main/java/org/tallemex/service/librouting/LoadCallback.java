/*
 * Receives load progress as a percent value.
 */
package org.tallemex.service.librouting;

import org.tallemex.jnigen.annotations.Ignore;

@Ignore
public interface LoadCallback {
    public void percentComplete(final int percent);
}

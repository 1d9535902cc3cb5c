/*
 * Single callback interface that receives a DisplayState; DisplayServiceInterface stores one
 * instance on the service.
 */
package org.tallemex.service;

import org.tallemex.service.librouting.DisplayState;

public interface FrontWindowListener {
    void frontWindowStateChanged(DisplayState state);
}

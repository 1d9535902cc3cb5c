package org.tallemex.service.model;

/**
 * Where audio is played; reported with an audio stream through audioOutputChanged.
 */
public enum AudioOutput {
    SPEAKER,
    HEADPHONES,
    BLUETOOTH_SCO
}

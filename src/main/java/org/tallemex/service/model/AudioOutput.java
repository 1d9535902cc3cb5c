package org.tallemex.service.model;

/**
 * Where audio is played; reported with a volume through audioOutputChanged.
 */
public enum AudioOutput {
    SPEAKER,
    HEADPHONES,
    BLUETOOTH_SCO
}

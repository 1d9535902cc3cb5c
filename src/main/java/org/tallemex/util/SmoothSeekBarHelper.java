package org.tallemex.util;

import android.widget.SeekBar;

/**
 * Wraps a SeekBar so that its internal max is at least MIN_MAX, giving smoother dragging, while
 * exposing progress in model units (0..modelMax). On onStopTrackingTouch() the progress is snapped
 * to the nearest model value.
 */
public class SmoothSeekBarHelper implements SeekBar.OnSeekBarChangeListener {

    /**
     * Below this many steps the bar still gets 100 internal steps, so short model ranges drag
     * smoothly.
     */
    private static int MIN_MAX = 100;
    protected int modelMax;
    protected SeekBar seekBar;
    protected SeekBar.OnSeekBarChangeListener listener;
    protected int modelProgress;

    public SmoothSeekBarHelper(SeekBar seekBar, int modelMax, int modelProgress) {
        this.modelMax = modelMax;
        this.seekBar = seekBar;
        this.modelProgress = modelProgress;
        seekBar.setMax(getSeekBarMax());
        seekBar.setProgress(valueToSeekBar(modelProgress));
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setDelegateListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards raw seek-bar units, not model units.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
            listener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStartTrackingTouch(seekBar);
        }
    }

    /**
     * Snaps the thumb to the nearest model value and forwards the call only afterwards, so the
     * delegate sees the snapped progress.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // With modelMax 10 the bar max is 100: progress 47 gives 4.7, which rounds to 5 and is
        // snapped back to 50.
        modelProgress = seekBarToValue(seekBar.getProgress());

        // Snap the seek bar to the nearest model value
        seekBar.setProgress(valueToSeekBar(modelProgress));

        if (listener != null) {
            listener.onStopTrackingTouch(seekBar);
        }
    }

    public int getModelProgress() {
        return modelProgress;
    }

    protected int valueToSeekBar(int value) {
        double dValue = (double) value / (double) modelMax;
        return (int) Math.round(getSeekBarMax() * dValue);
    }

    protected int seekBarToValue(int seekBarValue) {
        double dSeekBarValue = (double) seekBarValue / (double) getSeekBarMax();
        return (int) Math.round(modelMax * dSeekBarValue);
    }

    /**
     * When modelMax is 100 or more, bar units equal model units and both conversions return their
     * input.
     */
    protected int getSeekBarMax() {
        return Math.max(modelMax, MIN_MAX);
    }

}

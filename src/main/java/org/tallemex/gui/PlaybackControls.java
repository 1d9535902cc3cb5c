/*
 * Wraps one MediaPlayer in a play/pause button and a seek bar inflated from the playback_controls
 * layout, and reports play, pause, seek and completion to an optional PlaybackListener. setFile
 * must load a clip first: it opens the file stream, hands its descriptor to the player, prepares
 * it and sizes the seek bar to the clip duration in milliseconds. Button taps then start or pause
 * the player. Starting also posts seekBarUpdater, which copies the player position onto the seek
 * bar once a second while playback lasts. Releasing the seek bar thumb seeks the player, and
 * completion or detaching from the window resets the controls.
 */
package org.tallemex.gui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.bikenatureguide.R;

public class PlaybackControls extends LinearLayout implements MediaPlayer.OnCompletionListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	public interface PlaybackListener {
		void onSeek(double seek);
		void onPlay();
		void onPaused();
		void onPlaybackComplete();
	}
	
	private MediaPlayer player;
	private File currentFile;
	private FileInputStream currentFileStream;
	private PlaybackListener listener;
	private Handler handler = new Handler();
	/**
	 * Reschedules itself only while the player is playing, so a pause or completion ends the loop
	 * at the next tick; the seek bar is looked up on the first run and then kept.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		private SeekBar seekBar;
		@Override
		public void run() {
			if(seekBar == null) {
				seekBar = (SeekBar) findViewById(R.id.est_seek);
			}
			if(player != null && player.isPlaying()) {
				seekBar.setProgress(player.getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};
	
	public PlaybackControls(Context context) {
		this(context, null);

	}

	public PlaybackControls(Context context, AttributeSet attrs){
		super(context, attrs);
		
		inflate(context, R.layout.playback_controls, this);
		findViewById(R.id.est_play).setOnClickListener(this);
		SeekBar seekBar = (SeekBar) findViewById(R.id.est_seek);
		seekBar.setOnSeekBarChangeListener(this);
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
	}
	
	@Override
	protected void finalize() throws Throwable {
		if(player != null) {
			player.release();
			player = null;
		}
		if(currentFileStream != null) {
			currentFileStream.close();
			currentFileStream = null;
		}
	}

	/**
	 * A removed view or closed screen stops its clip and seek bar updates, closes the file stream and
	 * empties the player; a new clip comes through setFile.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setFile(null);
		player.reset();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		updateButton();
		handler.removeCallbacks(seekBarUpdater);
		((SeekBar)findViewById(R.id.est_seek)).setProgress(0);
		if(listener != null)
			listener.onPlaybackComplete();
	}

	@Override
	public void onClick(View v) {
		Log.d("BCGApp", "play/pause clicked");
		if(currentFile != null) {
			if(player.isPlaying()) {
				player.pause();
				if(listener != null)
					listener.onPaused();
			} else {
				player.start();
				// Any pending update is dropped before posting, so repeated starts never leave two
				// update loops running at once.
				handler.removeCallbacks(seekBarUpdater);
				handler.post(seekBarUpdater);
				if(listener != null)
					listener.onPlay();
			}
			updateButton();
		}
	}
	
	private void updateButton() {
		Button b = (Button)findViewById(R.id.est_play);
		if(player.isPlaying()) {
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pause, 0, 0, 0);
			b.setText("Pause");
		} else {
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sound, 0, 0, 0);
			b.setText("Play");
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(currentFile != null) {
			player.seekTo(seekBar.getProgress());
			if(listener != null)
				listener.onSeek(1.0*seekBar.getProgress()/seekBar.getMax());
		}
	}
	
	public void setFile(File file) {
		try {
			if(player.isPlaying())
				player.stop();
			if(currentFileStream != null)
				currentFileStream.close();
			if(file != null) {
				// The stream stays open in currentFileStream because its descriptor is what the
				// player reads; it is closed on the next setFile or in finalize.
				currentFileStream = new FileInputStream(file);
				FileDescriptor fd = currentFileStream.getFD();
				// reset returns the player to the idle state, the only state in which
				// setDataSource is accepted, and prepare then blocks until the clip can start.
				player.reset();
				player.setDataSource(fd);
				player.prepare();
				Log.d("BCGApp", "set file "+file+" to play");
			}
			currentFile = file;
			handler.removeCallbacks(seekBarUpdater);
			((SeekBar)findViewById(R.id.est_seek)).setMax(player.getDuration());
			((SeekBar)findViewById(R.id.est_seek)).setProgress(0);
			updateButton();
		} catch (Exception e) {
			e.printStackTrace();
			// No clip is ready to play, so taps and seeking stay inert as without a file.
			currentFile = null;
		}
	}
	
	public void setPlaybackListener(PlaybackListener listener) { this.listener = listener; };
	/**
	 * Goes through onClick, which ignores its view argument, so an outside pause also notifies
	 * onPaused and updates the button.
	 */
	public void pause() { if(player.isPlaying()) onClick(null);	}
}

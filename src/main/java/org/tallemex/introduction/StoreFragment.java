/*
 * Shows an intro page with a bundled video and a button that opens a web link taken from the
 * string resources. The pager calls play when scrolling stops and pause when it starts. play
 * starts the video after a delay, and the first start also hides the preview image shortly
 * afterwards. Both methods drop any pending start, so only the last idle period counts.
 */
package org.tallemex.introduction;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import org.tallemex.BCGApp;
import org.tallemex.gui.LayoutFragment;
import org.bikenatureguide.R;

public class StoreFragment extends LayoutFragment
{
    /**
     * Delay in milliseconds between play and the start of the video; a scroll within this time
     * cancels the start.
     */
    private static final int PLAY_DELAY = 1700;
    private Handler handler;
    private ImageView videoPreview;
    private VideoView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        this.videoView = (VideoView) view.findViewById(R.id.introduction_video);
        this.videoPreview = (ImageView) view.findViewById(R.id.introduction_video_preview);

        // play and pause both use this handler, so they need onCreateView to have run first.
        this.handler = new Handler();

        // The video is read from the app's raw resources, addressed by package name and resource
        // id.
        this.videoView.setVideoURI(Uri.parse("android.resource://" + BCGApp.getInstance().getPackageName() + "/" + R.raw.video));

        Button button = (Button) view.findViewById(R.id.introduction_textpage_button);
        button.setOnClickListener(new View.OnClickListener()
        {
                @Override
            public void onClick(View view)
            {
                StoreFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreFragment.this.getString(R.string.finn_url))));
            }
        });

        return view;
    }

    public void play()
    {
        this.handler.removeCallbacks(this.playRunnable);
        this.handler.postDelayed(this.playRunnable, PLAY_DELAY);
    }

    public void pause()
    {
        this.handler.removeCallbacks(this.playRunnable);

        if (this.getView() != null)
        {
            if (this.videoView.isPlaying())
            {
                this.videoView.pause();
            }
        }
    }

    protected Runnable playRunnable = new Runnable()
    {
            @Override
        public void run()
        {
            // The delayed runnable can run after the view is gone, so it checks for a view before
            // touching videoView.
            if (StoreFragment.this.getView() != null)
            {
                if (StoreFragment.this.videoPreview.getVisibility() != View.GONE)
                {
                    // The preview image stays up for 150 ms after start is called and is then
                    // hidden; once it is GONE, later plays skip this step.
                    StoreFragment.this.handler.postDelayed(new Runnable()
                    {
                            @Override
                        public void run()
                        {
                            StoreFragment.this.videoPreview.setVisibility(View.GONE);
                        }
                    }, 150);
                }

                StoreFragment.this.videoView.start();
            }
        }
    };
}

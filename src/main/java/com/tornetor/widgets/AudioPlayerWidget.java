/*
 * Plays one audio URL with a play/pause button, a progress bar, an elapsed-time label and a
 * speakerphone toggle. setUrl stores the source, play() hands it to a single MediaPlayer and
 * prepares it asynchronously, and the prepared listener starts playback. While the widget is
 * attached, a repeating task posts bindData to the UI thread. bindData redraws the bar, button
 * icon, time label and speaker highlight from the player and the mPaused and mPreparing flags.
 * Detaching stops that polling and resets the player so the next play() starts from scratch.
 */
package com.tornetor.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.util.Format;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

public class AudioPlayerWidget extends FrameLayout {
    /**
     * True only between a pause() of a playing track and the next play() or detach; it tells
     * play() to resume instead of loading the source again.
     */
    private boolean mPaused;
    private ImageView mPlayImage;
    /**
     * True from prepareAsync until onPrepared fires or pause() abandons the preparation; while
     * set, the button shows the pause icon and a tap cancels.
     */
    private boolean mPreparing;
    private View mPlayButton, mTrack, mCurrent, mCurrentMarker;
    private View mSpeaker, mSpeakerHighlight;
    private TextView mDuration;
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    /**
     * Handle of the repeating refresh task, kept so it can be cancelled on detach or before a
     * second schedule.
     */
    private ScheduledFuture mFuture;
    private String mUrl;

    public AudioPlayerWidget(Context context) {
        super(context);
        init(context);
    }

    public AudioPlayerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioPlayerWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called from every constructor; creates the one MediaPlayer this widget reuses for all
     * playback.
     */
    public void init(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        mMediaPlayer = new MediaPlayer();
        // The voice-call stream is used, so output follows the speakerphone setting that mSpeaker
        // toggles.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated against this view for layout parameters but not attached, so it is added
        // explicitly at the end of init.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.widgets_audio_player, this, false);

        // Things that will be updated
        mTrack = view.findViewById(R.id.track);
        mCurrent = view.findViewById(R.id.current);
        mCurrentMarker = view.findViewById(R.id.current_marker);
        mSpeaker = view.findViewById(R.id.speaker);
        mSpeakerHighlight = view.findViewById(R.id.speaker_highlight);
        mPlayButton = view.findViewById(R.id.play_button);
        mPlayImage = (ImageView) view.findViewById(R.id.play_image);
        mDuration = (TextView) view.findViewById(R.id.duration);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If we're playing or preparing then pause.
                if (mPreparing || mMediaPlayer.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });

        // Preparation is asynchronous, so playback starts here rather than in play(); clearing
        // mPreparing first makes the next refresh show the state as playing.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mPreparing = false;
                mMediaPlayer.start();
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Only the icon is reset here; the next bindData tick sees the player stopped and
                // keeps the play icon.
                mPlayImage.setBackgroundResource(R.drawable.ic_play);
            }
        });

        mSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the AudioManager flag is flipped; the highlight view catches up on the next
                // bindData tick.
                if (mAudioManager.isSpeakerphoneOn()) {
                    mAudioManager.setSpeakerphoneOn(false);
                } else {
                    mAudioManager.setSpeakerphoneOn(true);
                }
            }
        });

        addView(view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Cancels any earlier task so repeated attaches never leave two refresh loops running.
        if (mFuture != null) {
            mFuture.cancel(true);
        }

        mFuture = Events.runInterval(this, new Runnable() {
            @Override
            public void run() {
                // The task may run off the UI thread, so bindData is posted through the activity,
                // where view changes must happen.
                Activity activity = (Activity) getContext();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindData();
                        }
                    });
                }
            }
        }, 0, 250);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
        // A preparing player is abandoned through pause(), which resets it; a playing one is
        // stopped before the reset below.
        if (mPreparing) {
            pause();
        } else if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        // A stopped or paused track still holds its decoder and stream. reset() frees them, and
        // the next play() sets the data source again.
        mMediaPlayer.reset();
        // Cleared so a later play() loads the source again instead of calling start() on a reset
        // player.
        mPaused = false;

        super.onDetachedFromWindow();
    }

    /**
     * Progress width is position scaled to the track width: at 30000 ms of 120000 ms on a 200 px
     * track the filled view is 50 px wide. Position and duration are read only while playing or
     * paused, and read failures leave them at 0.
     */
    public void bindData() {
        int position = 0;
        int duration = 0;
        int currentMarkerWidth = 0;

        if (mMediaPlayer.isPlaying() || mPaused) {
            try {
                position = mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {
            }
            try {
                duration = mMediaPlayer.getDuration();
            } catch (Exception e) {
            }
        }

        int width = mTrack.getWidth();
        int height = mTrack.getHeight();

        // A zero duration would divide by zero below, so the marker is hidden and the fill
        // collapses to zero width.
        if (duration == 0) {
            mCurrentMarker.setVisibility(View.INVISIBLE);
            currentMarkerWidth = 0;
        } else {
            currentMarkerWidth = (int) ((double) position * width / (double) duration);
            mCurrentMarker.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(currentMarkerWidth, height);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        mCurrent.setLayoutParams(lp);

        // Update the play image
        if (mMediaPlayer.isPlaying() || mPreparing) {
            mPlayImage.setBackgroundResource(R.drawable.ic_pause);
        } else {
            mPlayImage.setBackgroundResource(R.drawable.ic_play);
        }

        // Update the duration label
        if (mMediaPlayer.isPlaying() || mPaused) {
            // Milliseconds are divided down to whole seconds before formatting, so 61500 ms shows
            // as 61 seconds.
            mDuration.setText(Format.duration(position / 1000));
        } else {
            // MediaPlayer doesn't get set until the track is prepared!
            mDuration.setText(Format.duration(duration / 1000));
        }

        // Update the speakerphone indicator
        mSpeakerHighlight.setVisibility(mAudioManager.isSpeakerphoneOn() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Resumes a paused track directly; otherwise sets the data source and starts async
     * preparation, and onPrepared starts playback.
     */
    public void play() {
        if (mPaused) {
            mMediaPlayer.start();
            mPaused = false;
        } else {
            try {
                try {
                    // setDataSource throws IllegalStateException when the player is not idle, as
                    // after a finished track, so the player is reset and the call retried once.
                    mMediaPlayer.setDataSource(mUrl);
                } catch (IllegalStateException e) {
                    // We were already playing once before
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(mUrl);
                }
            } catch (IOException e) {
                new AlertDialog.Builder(getContext())
                    .setTitle("Error")
                    .setMessage("Unable to set voicemail url: " + e.getMessage())
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
                // Returns before prepareAsync, leaving mPreparing false so the widget stays in its
                // idle state.
                return;
            }

            mPreparing = true;
            mMediaPlayer.prepareAsync();
        }
    }

    /**
     * Does nothing when the player is idle; a player still preparing is reset, which drops the
     * loaded source so the next play() loads it again.
     */
    public void pause() {
        if (mPreparing) {
            mMediaPlayer.reset();
            mPreparing = false;
        } else if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPaused = true;
        }
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}

/*
 * Media controller that plays one audio file at a time, stays on screen until hideFromView is
 * called, and adds a close button in its top-right corner. setAudioFile creates and prepares a
 * MediaPlayer; the prepared listener attaches the null-safe control adapter and shows the
 * controller. Both the close button and the end of playback call the same close listener.
 */
package hk.com.torvoria.android.lib;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

public class MediaControllerEx extends MediaController {
    private final Context context;
    private ImageButton exitButton;
    /**
     * Created with the constructing thread's looper, so posted work runs on that thread, normally
     * the UI thread.
     */
    private Handler handler = new Handler();
    private EventAction closeActionListener = null;

    private MediaPlayer mediaPlayer;

    /**
     * Attaches the control adapter only once the player is prepared, then enables and shows the
     * controller on the handler's thread.
     */
    private final MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaPlayer) {
            MediaControllerEx.this
                    .setMediaPlayer(medialPlayerControl);
            handler.post(new Runnable() {
                public void run() {
                    MediaControllerEx.this.setEnabled(true);
                    MediaControllerEx.this.show();
                }
            });
        }
    };

    /**
     * Each call checks the current player, so the controls stay usable (returning 0 or false)
     * after the player is released and set to null.
     */
    private final MediaPlayerControl medialPlayerControl = new MediaPlayerControl() {

        public void start() {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }

        public void pause() {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }

        public int getDuration() {
            return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
        }

        public int getCurrentPosition() {
            return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        }

        public void seekTo(int pos) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(pos);
            }
        }

        public boolean isPlaying() {
            return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
        }

        // Reports no buffering and disallows seeking through the controller's skip buttons; only
        // pause is advertised as allowed.
        public int getBufferPercentage() {
            return 0;
        }

        public boolean canPause() {
            return true;
        }

        public boolean canSeekBackward() {
            return false;
        }

        public boolean canSeekForward() {
            return false;
        }

        public int getAudioSessionId() {
            return 0;
        }
    };

    public MediaControllerEx(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // The exit button sits at the top-right of the controller's frame and is added again each
        // time an anchor is set.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.RIGHT | Gravity.TOP;
        View v = makeView();
        addView(v, frameParams);
    }

    /**
     * Redirects hide requests, including the controller's own timeout and touch hiding, to show,
     * so only hideFromView can take it off screen.
     */
    @Override
    public void hide() {
        super.show();
    }

    @Override
    public void show(int timeout) {
        // A timeout of 0 keeps the controller visible until it is hidden, whatever timeout the
        // caller passes.
        super.show(0);
    }

    public void hideFromView() {
        super.hide();
    }

    public void setAudioFile(String mp3Path) throws Exception {
        // Stops and releases the previous player first, so at most one player exists; a null path
        // just stops playback.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mp3Path != null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (closeActionListener != null) {
                        closeActionListener.actionPerformed();
                    }
                }
            });
            try {
                mediaPlayer.setDataSource(mp3Path);
                // prepare is synchronous, so this call blocks until the file is ready or fails.
                mediaPlayer.prepare();
            } catch (Exception e) {
                // On failure the new player is released and cleared before rethrowing, so the
                // controls report nothing is loaded.
                mediaPlayer.release();
                mediaPlayer = null;
                throw e;
            }
            // Playback starts right away; the controller is shown by the prepared listener.
            mediaPlayer.start();
        }
    }

    public void setCloseButtonActionListener(EventAction eventAction) {
        closeActionListener = eventAction;
    }

    /**
     * Builds the close button; it calls the same listener as playback completion, and it does
     * nothing when no listener is set.
     */
    private View makeView() {
        exitButton = new ImageButton(context);
        exitButton.setImageResource(R.drawable.exitbutton);
        exitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (closeActionListener != null) {
                    closeActionListener.actionPerformed();
                }
            }
        });
        return exitButton;
    }

    public interface EventAction {
        void actionPerformed();
    }

}

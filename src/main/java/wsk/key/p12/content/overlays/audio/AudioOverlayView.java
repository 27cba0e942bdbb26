/*
 * Shows a play or pause icon for an audio overlay and toggles playback on each click or single
 * tap. A MediaPlayer is built and prepared lazily on the first play. It is then reused until
 * release, or until a failure drops it. Every path funnels state through setPlayState, which alone
 * updates the icon and notifies the listener, and only when the state actually changes. The view
 * answers getPlayDelegate with itself, so the playback manager drives this same object.
 */
package wsk.key.p12.content.overlays.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import wsk.key.p12.articlemodel.AudioOverlay;
import wsk.key.p12.collectionview.CollectionFragment;
import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.content.MediaPlaybackManager;
import wsk.key.p12.content.delegates.IPlayable;
import wsk.key.p12.content.overlays.AudioPlayable;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;

/**
 * The play/pause control of an audio overlay on a tile. A tap plays the overlay's audio through
 * the media playback manager, which stops whatever played before; a second tap pauses it. The
 * view is its own play delegate.
 */
public class AudioOverlayView extends ImageView implements AudioPlayable, IPlayable, HasOnGestureListener {

    private final AudioOverlay _overlay;
    private final Article _article;
    private final CollectionFragment _fragment;
    private final MediaPlaybackManager _mediaPlaybackManager;

    /**
     * Null until the first play and again after release or a failed play; getDuration reports 0
     * while it is null.
     */
    private MediaPlayer _player = null;
    private PlayState _playState = PlayState.PAUSED;
    private OnPlayStateChangedListener _listener = null;

    /**
     * Both gestures end in performClick, so a tap seen by the collection view's gesture handling
     * reaches the same click listener as a plain click.
     */
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }
    };

    public AudioOverlayView(Context context, AudioOverlay overlay, Article article, CollectionFragment fragment,
                            MediaPlaybackManager mediaPlaybackManager) {
        super(context);
        _overlay = overlay;
        _article = article;
        _fragment = fragment;
        _mediaPlaybackManager = mediaPlaybackManager;
        setClickable(true);
        // The overlay id doubles as the accessibility description.
        setContentDescription(overlay.id);
        // Sets the initial play icon, since the state starts as PAUSED.
        updateIcon();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides from the stored state, not from the player, so a completed track (state
                // PAUSED) plays again on the next tap.
                if (_playState == PlayState.PLAYING) {
                    pause();
                } else {
                    play();
                }
            }
        });
    }

    public void play() {
        // Becoming the focus content stops the playable that had it, and background audio.
        _mediaPlaybackManager.setFocusContent(this, _fragment);
        try {
            // Builds and prepares the player only once; prepare runs synchronously on the calling
            // thread. Later plays reuse the prepared player, so a paused track resumes where it
            // stopped.
            if (_player == null) {
                _player = new MediaPlayer();
                _player.setDataSource(getContext(), _overlay.uri);
                // Completion reports PAUSED but keeps the player. Starting a completed MediaPlayer
                // again begins from the start.
                _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        setPlayState(PlayState.PAUSED);
                    }
                });
                _player.prepare();
            }
            _player.start();
            setPlayState(PlayState.PLAYING);
        } catch (IOException | RuntimeException e) {
            DpsLog.e(DpsLogCategory.AUDIO, e, "Cannot play audio overlay %s", _overlay.id);
            // Dropping the half-built player makes the next tap create a fresh one rather than
            // reuse a player in an error state; the state also falls back to PAUSED.
            release();
        }
    }

    @Override
    public void pause() {
        // MediaPlayer.pause is only valid in certain states, so it is called only while actually
        // playing; the state is set to PAUSED either way.
        if (_player != null && _player.isPlaying()) {
            _player.pause();
        }
        setPlayState(PlayState.PAUSED);
    }

    @Override
    public void reset() {
        if (_player != null) {
            // Rewinds first, then goes through pause so the state and icon end as PAUSED.
            _player.seekTo(0);
        }
        pause();
    }

    @Override
    public void release() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
        setPlayState(PlayState.PAUSED);
    }

    @Override
    public PlayState getPlayState() {
        return _playState;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    private void setPlayState(PlayState playState) {
        // Repeated calls with the same state are ignored. For example, pause while already PAUSED
        // neither redraws the icon nor calls the listener.
        if (_playState != playState) {
            _playState = playState;
            updateIcon();
            if (_listener != null) {
                _listener.onPlayStateChange(this, playState);
            }
        }
    }

    private void updateIcon() {
        setImageResource(_playState == PlayState.PLAYING ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    @Override
    public IPlayable getPlayDelegate() {
        return this;
    }

    @Override
    public AudioOverlay getAudioOverlay() {
        return _overlay;
    }

    @Override
    public String getDisplayTitle() {
        return _article.getTitle();
    }

    @Override
    public String getDisplaySubtext() {
        return _article.getAuthor();
    }

    @Override
    public long getDuration() {
        // MediaPlayer reports milliseconds as an int, widened here.
        return _player != null ? _player.getDuration() : 0;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}

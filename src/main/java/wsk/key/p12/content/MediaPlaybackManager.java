/*
 * Coordinates media playback: one foreground (focus) playable, one background audio playable and a
 * fullscreen video overlay. Changing the focus content or the background audio pauses and releases
 * whichever playable the change displaces. The background audio's title, subtext, duration and
 * play state are mirrored into a RemoteControlClient, and a listener keeps that client and the
 * background-audio service notification in step. As a BroadcastReceiver it pauses audio on an
 * audio-becoming-noisy broadcast and turns media-button key-ups into background-audio service
 * actions. Only the fullscreen overlay accessors synchronize; the other state is read and written
 * without locks.
 */
package wsk.key.p12.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.articlemodel.AudioOverlay;
import wsk.key.p12.collectionview.CollectionFragment;
import wsk.key.p12.collectionview.model.VideoOverlayViewModel;
import wsk.key.p12.content.delegates.IPlayable;
import wsk.key.p12.content.overlays.AudioPlayable;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.MediaUtils;

@SuppressWarnings("deprecation")
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {
    @Inject
    MediaUtils _mediaUtils;
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;
    private IPlayableContent _foregroundPlayable = null;
    /**
     * This field is static, so the background audio is shared across every instance, not just the
     * injected singleton.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;
    private CollectionFragment _fragment = null;

    @Inject
    public MediaPlaybackManager() {
        // Without an application the graph is unavailable, so _mediaUtils stays null until the
        // inject adapter sets it.
        final Context appContext = MainApplication.getApplication();
        if (appContext != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
    }

    public void setFullscreenVideoOverlay(final VideoOverlayViewModel videoOverlay) {
        synchronized(this) {
            _fullscreenVideoOverlay = videoOverlay;
        }
    }

    public VideoOverlayViewModel getFullscreenVideoOverlay() {
        synchronized(this) {
            return _fullscreenVideoOverlay;
        }
    }

    public void setFocusContent(final IPlayableContent content,
                                CollectionFragment fragment) {
        // The comparison is by identity. Passing the current content again changes nothing,
        // including the fragment hookup.
        if (_foregroundPlayable != content) {
            // The foreground playable is always stopped and cleared. Background audio is stopped
            // only when the new content is non-null, so passing null keeps background audio
            // running.
            stopPlayables(content != null, true);
            _foregroundPlayable = content;

            // Moves the pause handler from the old fragment's paused signal to the new fragment's,
            // so only one fragment pauses the focus content.
            if (_fragment != fragment) {
                if (_fragment != null) {
                    _fragment.getPausedSignal().remove(_fragmentPausedHandler);
                }
                if (fragment != null) {
                    _fragment = fragment;
                    _fragment.getPausedSignal().add(_fragmentPausedHandler);
                }
            }
        }
    }

    public void setBackgroundAudioPlayable(final AudioPlayable audioPlayable) {
        if (_backgroundAudioPlayable != audioPlayable) {
            // Background audio is always stopped here. The foreground is stopped only when new
            // audio arrives, so clearing background audio leaves the focus content playing.
            stopPlayables(true, audioPlayable != null);

            if (_backgroundAudioPlayable != null) {
                // Detaches the listener so the old playable's state changes no longer drive the
                // notification or the remote control.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }
            _backgroundAudioPlayable = audioPlayable;
            if (_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // Fires the listener at once with the current state, so the service notification
                // reflects the new playable without waiting for a change.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs even when the playable is unchanged, so every call registers the remote control
        // client again and rewrites its metadata.
        if (_backgroundAudioPlayable != null) {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
            final String subText = _backgroundAudioPlayable.getDisplaySubtext();
            // Passing true starts from empty metadata, so values from a previous track are not
            // kept.
            final RemoteControlClient.MetadataEditor metadataEditor = _backgroundAudioRemoteControlClient.editMetadata(true);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle());
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, subText);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, subText);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subText);
            metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());
            metadataEditor.apply();
            // Reported as playing here; later play-state changes reach the client through the
            // listener.
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else if (_backgroundAudioRemoteControlClient != null) {
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    /**
     * Each playable is paused before it is released. Only the foreground reference is cleared;
     * callers replace the background field themselves.
     */
    private void stopPlayables(final boolean stopBackgroundAudio, final boolean stopForegroundAudio) {
        if (_backgroundAudioPlayable != null && stopBackgroundAudio) {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_foregroundPlayable != null && stopForegroundAudio) {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent() {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable() {
        return _backgroundAudioPlayable;
    }

    /**
     * Resets the focus playable instead of pausing it, then releases it and drops the reference.
     */
    public void onFocusEntityChanged() {
        if (_foregroundPlayable != null) {
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // For broadcasts other than media buttons this extra may be null, and it is read only in
        // the media-button branch.
        final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // The instanceof check is false for null, so with no focus content only the background
            // audio is considered.
            if (_foregroundPlayable instanceof AudioPlayable) {
                final IPlayable playable = _foregroundPlayable.getPlayDelegate();
                final AudioOverlay audioOverlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);
                playable.pause();
            }

            if (_backgroundAudioPlayable != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            if (_backgroundAudioPlayable != null) {
                // Only key-up is handled, so one press and release triggers one action.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    String backgroundAudioAction = null;
                    // Key codes not listed leave the action null, and no service call is made for
                    // them.
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            backgroundAudioAction = "TOGGLE_BACKGROUND_AUDIO";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            backgroundAudioAction = "STOP_BACKGROUND_AUDIO";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            backgroundAudioAction = "PLAY_BACKGROUND_AUDIO";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            backgroundAudioAction = "PAUSE_BACKGROUND_AUDIO";
                            break;
                    }

                    if (backgroundAudioAction != null) {
                        _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, backgroundAudioAction);
                    }
                }
            }
        }
    }

    /**
     * Ignores playables other than the current background one. This matters when a detached
     * playable still reports a change.
     */
    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {
        @Override
        public void onPlayStateChange(IPlayableContent context, IPlayable.PlayState playState) {
            if (_backgroundAudioPlayable == context) {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
                if (_backgroundAudioRemoteControlClient != null) {
                    // Any state other than PLAYING is shown as paused.
                    _backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    /**
     * Handler added to the focus fragment's paused signal.
     */
    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // the fragment may no longer be attached to an activity
            if (_fragment.getActivity() != null && !_fragment.getActivity().isChangingConfigurations()) {
                if (_foregroundPlayable != null) {
                    _foregroundPlayable.getPlayDelegate().pause();
                    _foregroundPlayable.getPlayDelegate().release();
                    // The reference is cleared only when the activity is finishing. A plain pause
                    // keeps it as the focus content, although it has been released.
                    if (_fragment.getActivity().isFinishing()) {
                        _foregroundPlayable = null;
                    }
                }
            }
        }
    };

}

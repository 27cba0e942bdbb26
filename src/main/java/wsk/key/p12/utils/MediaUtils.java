/*
 * Ties a MediaPlaybackManager receiver to the system media controls. Registering hooks the
 * receiver to media button and becoming-noisy broadcasts, points media buttons at the
 * MediaPlaybackManager component and registers a RemoteControlClient. The map from client to
 * receiver lets unregisterRemoteControlClient undo all three, so each register needs a matching
 * unregister.
 */
package wsk.key.p12.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RemoteControlClient;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.content.MediaPlaybackManager;
import wsk.key.p12.content.delegates.IPlayable;
import wsk.key.p12.content.overlays.AudioPlayable;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * Connects background audio to the system: the remote control client and the media buttons, and
 * the background audio actions.
 */
@Singleton
public class MediaUtils {

	private final Context _context;
	private final AudioManager _audioManager;

	/**
	 * The receiver registered for each remote control client, so it can be unregistered with it.
	 */
	private final Map<RemoteControlClient, MediaPlaybackManager> _receivers = new HashMap<RemoteControlClient, MediaPlaybackManager>();

	@Inject
	public MediaUtils(Context context) {
		_context = context;
		// Fetched once at construction; every register and unregister call goes through this
		// manager.
		_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Registers the receiver for media buttons and for the audio becoming noisy, and a remote
	 * control client whose media button intents go to the receiver.
	 */
	public RemoteControlClient registerRemoteControlClient(MediaPlaybackManager receiver) {
		ComponentName component = new ComponentName(_context, MediaPlaybackManager.class);
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(component);
		// Request code 0 with the same intent gives every client the same PendingIntent identity;
		// FLAG_IMMUTABLE keeps senders from changing the intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 0, mediaButtonIntent,
				PendingIntent.FLAG_IMMUTABLE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_BUTTON);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Registered dynamically on this context, so it must be unregistered there too, which
		// unregisterRemoteControlClient does through the map.
		_context.registerReceiver(receiver, filter);

		_audioManager.registerMediaButtonEventReceiver(component);
		RemoteControlClient remoteControlClient = new RemoteControlClient(pendingIntent);
		// Only the play, pause, play-pause and stop keys are advertised; next and previous are
		// not.
		remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
				| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
				| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
				| RemoteControlClient.FLAG_KEY_MEDIA_STOP);
		_audioManager.registerRemoteControlClient(remoteControlClient);

		synchronized (_receivers) {
			_receivers.put(remoteControlClient, receiver);
		}
		return remoteControlClient;
	}

	public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
		_audioManager.unregisterRemoteControlClient(remoteControlClient);
		// The component is rebuilt from the same class, so it matches the one that was registered.
		_audioManager.unregisterMediaButtonEventReceiver(new ComponentName(_context, MediaPlaybackManager.class));
		MediaPlaybackManager receiver;
		synchronized (_receivers) {
			receiver = _receivers.remove(remoteControlClient);
		}
		// A client without an entry, such as one already unregistered, skips unregisterReceiver,
		// which throws IllegalArgumentException for a receiver that is not registered.
		if (receiver != null) {
			_context.unregisterReceiver(receiver);
		}
	}

	/**
	 * Carries out a background audio action: TOGGLE_, STOP_, PLAY_ and PAUSE_BACKGROUND_AUDIO, or
	 * UPDATE_BACKGROUND_AUDIO_NOTIFICATION. The app has no background audio service, so the actions
	 * that only stop or pause are applied to the playable here; starting playback and the
	 * notification are left undone and logged.
	 */
	public void startBackgroundAudioService(AudioPlayable audioPlayable, String action) {
		IPlayable playable = audioPlayable.getPlayDelegate();
		if ("STOP_BACKGROUND_AUDIO".equals(action)) {
			playable.pause();
			playable.release();
		} else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
			playable.pause();
		} else if ("TOGGLE_BACKGROUND_AUDIO".equals(action) && playable.getPlayState() == IPlayable.PlayState.PLAYING) {
			playable.pause();
		} else {
			// Reached for play, notification updates, toggles from a non-playing state and unknown
			// or null actions; the playable is left as it is.
			DpsLog.d(DpsLogCategory.AUDIO, "No background audio service for %s (%s)", action,
					audioPlayable.getDisplayTitle());
		}
	}
}

/*
 * Keeps the last seen active NetworkInfo and turns connectivity broadcasts into PropertyChange
 * dispatches on its signal. The constructor reads the current state before it registers the
 * receiver. Each broadcast then queries the ConnectivityManager afresh, swaps the stored value
 * under the instance lock, and dispatches the old and new values unless it is the initial sticky
 * delivery. isOnline does not use the stored value; it asks the system on every call.
 */
package wsk.key.p12.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;

/**
 * Tells whether the device is online and signals each change of the active network. The change
 * carries the old and the new NetworkInfo; null means no active network.
 */
@Singleton
public class NetworkUtils {

	private final Context _context;
	private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;
	/**
	 * Last active network seen, null when there is none. The constructor sets it first, and after
	 * that the receiver writes it, under the instance lock.
	 */
	private NetworkInfo _currentNetworkInfo;

	private final BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo oldInfo;
			// The system call stays outside the lock; only the read-and-replace of the stored info
			// is guarded.
			NetworkInfo newInfo = getActiveNetworkInfo();
			synchronized (NetworkUtils.this) {
				oldInfo = _currentNetworkInfo;
				_currentNetworkInfo = newInfo;
			}
			// The sticky broadcast delivered on registration reports the state already known.
			if (isInitialStickyBroadcast()) {
				// The stored info was already replaced above, so the next real change is reported
				// against the state this broadcast carried.
				return;
			}
			DpsLog.d(DpsLogCategory.NETWORK, "Network changed from %s to %s", oldInfo, newInfo);
			_networkChangedSignal.dispatch(
					new PropertyChange<NetworkUtils>(NetworkUtils.this, "networkInfo", oldInfo, newInfo, null));
		}
	};

	@Inject
	public NetworkUtils(Context context, SignalFactory signalFactory) {
		_context = context;
		_networkChangedSignal = signalFactory.createSignal();
		// Read before registering, so the sticky broadcast that arrives on registration finds a
		// value already in place.
		_currentNetworkInfo = getActiveNetworkInfo();
		_context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * @return true when there is an active network that is connected
	 */
	public boolean isOnline() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
		return _networkChangedSignal;
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}
}

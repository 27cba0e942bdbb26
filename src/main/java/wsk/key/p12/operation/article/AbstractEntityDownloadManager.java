package wsk.key.p12.operation.article;

import wsk.key.p12.model.Entity;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;

/**
 * Abstract class for download managers. Look at classes that extend this for more.
 *
 */
abstract class AbstractEntityDownloadManager {
	/**
	 * Starts false, so a first setHasPendingDownloads(false) dispatches nothing.
	 */
	private boolean _hasPendingDownloads = false;
	private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;
	
	/**
	 * 
	 * @param signalFactory -  signal factory object
	 */
	protected AbstractEntityDownloadManager(SignalFactory signalFactory) {
		// Each manager owns its own signal, and listeners attach per manager.
		_hasDownloadsSignal = signalFactory.createSignal();
	}
	
	/**
	 * For use by parent objects of the download manager to determine whether the 
	 * download manager has any pending downloads.
	 * 
	 * @return Signal to register with
	 */
	public Signal<Boolean> getHasDownloadsSignal() {
		return _hasDownloadsSignal;
	}
	
	/**
	 * Synchronized setting of whether this download manager has any pending downloads. 
	 * If the value changes, the signal returned by getHasDownloadsSignal() will be dispatched.
	 * 
	 * @param hasPendingDownloads True if the associated entity has pending downloads, false otherwise
	 */
	protected synchronized void setHasPendingDownloads(boolean hasPendingDownloads) {
		// Dispatches only on a change; repeated identical values are dropped.
		if(_hasPendingDownloads != hasPendingDownloads) {
			_hasPendingDownloads = hasPendingDownloads;
			// dispatch is called while this object's lock is held.
			_hasDownloadsSignal.dispatch(_hasPendingDownloads);
		}
	}
	
	/**
	 * Synchronized method to determine if downloads are pending.
	 * 
	 * @return True if there are downloads pending, false otherwise
	 */
	synchronized boolean hasPendingDownloads() {
		return _hasPendingDownloads;
	}
	
	/**
	 * Adds an object that blocks this download manager's downloads until it is removed 
	 * with removeDownloadBlocker.
	 * 
	 * @param downloadBlocker Object that blocks the downloads
	 * @param start Flag passed along with the blocker
	 */
	abstract void addDownloadBlocker(Object downloadBlocker, boolean start);
	
	/**
	 * Removes a download blocker that was added using addDownloadBlocker.
	 * 
	 * @param downloadBlocker Download block previously added 
	 */
	abstract void removeDownloadBlocker(Object downloadBlocker);

	/**
	 * 
	 * @return model object associated with the download 
	 */
	abstract Entity getEntity();
	
}

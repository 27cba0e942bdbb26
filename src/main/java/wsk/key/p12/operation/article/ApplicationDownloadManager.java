package wsk.key.p12.operation.article;

import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.concurrent.CalledFromWrongThreadException;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Keeps a stack of fragment level download managers. Only the top one is listened to; 
 * while it has pending downloads, the pin manager's downloads are paused, otherwise 
 * they are resumed. Managers below the top are blocked until they are on top again.
 */
@Singleton
public class ApplicationDownloadManager{
	/**
	 * The top entry is the only manager whose signal is listened to. Every entry below it has this
	 * object added as a blocker.
	 */
	private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<AbstractEntityDownloadManager>();
	/**
	 * The last value the handler acted on. The pin manager's downloads are paused exactly while
	 * this is true.
	 */
	private boolean _cachingWindowHasPendingDownloads = false;
	
	private final ThreadUtils _threadUtils;
	private final PinManager _pinManager;
	
	/**
	 * Application level download manager used to pause and resume downloads as necessary.
	 */
	@Inject
	public ApplicationDownloadManager(ThreadUtils threadUtils, PinManager pinManager) {
		_threadUtils = threadUtils;
		_pinManager = pinManager;
	}
	
	/**
	 * Pushes a fragment level download manager on the stack. The previous top manager is 
	 * blocked and no longer listened to. Must be called on the main thread.
	 *  
	 * @param fragmentDownloadManager Save this object reference for future reference
	 */
	public void addFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager) {
		// Throws before touching the stack, so a wrong-thread call leaves the state unchanged.
		if(!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must add fragment download " +
				"managers on the main thread. Not thread safe.");
		
		if(!_fragmentDownloadManagers.empty()) {
			AbstractEntityDownloadManager currentFragmentDownloadManager = _fragmentDownloadManagers.peek();
			
			DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", 
					 currentFragmentDownloadManager.getEntity().getId());
			currentFragmentDownloadManager.addDownloadBlocker(this, true);
			// Detaching the old top means only the new top's signal drives pause and resume.
			currentFragmentDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
		}
		
		DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", 
				 fragmentDownloadManager.getEntity().getId());
		_fragmentDownloadManagers.push(fragmentDownloadManager);
		fragmentDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
		// Syncs right away, because the signal fires only on later changes. If the new manager
		// already has pending downloads, pin downloads pause now.
		_cachingWindowHasDownloadsHandler.onDispatch(fragmentDownloadManager.hasPendingDownloads());
	}
	
	/**
	 * Removes the fragment download manager that was added using addFragmentDownloadManager. 
	 * Must be called on the main thread.
	 * 
	 * @param fragmentDownloadManager Fragment level download manager previously added 
	 */
	public void removeFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager) {
		if(!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must remove fragment download " +
				"managers on the main thread. Not thread safe.");
		
		if(_fragmentDownloadManagers.empty()) {
			// Logged, not thrown, so the caller continues and the stack stays empty.
			DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), 
					 "Attempted to remove a download manager when there are none to remove.");
		} else if(_fragmentDownloadManagers.peek() == fragmentDownloadManager) {
			_fragmentDownloadManagers.pop();
			fragmentDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
			DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", 
					 fragmentDownloadManager.getEntity().getId());
			
			if(!_fragmentDownloadManagers.empty()) {
				AbstractEntityDownloadManager currentFragmentDownloadManager = _fragmentDownloadManagers.peek();
				currentFragmentDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
				// Re-listens and resyncs with the new top before unblocking it, so its current
				// pending state drives the pin manager.
				_cachingWindowHasDownloadsHandler.onDispatch(currentFragmentDownloadManager.hasPendingDownloads());
				
				DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", 
						 currentFragmentDownloadManager.getEntity().getId());
				currentFragmentDownloadManager.removeDownloadBlocker(this);
			} else {
				_cachingWindowHasDownloadsHandler.onDispatch(false);
			}
		} else {
			// A manager below the top has no handler attached, so only its stack entry is removed.
			if(_fragmentDownloadManagers.remove(fragmentDownloadManager)) {
				DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
			} else {
				DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
			}
		}
	}
	
	/**
	 * Called when the top fragment level download manager's pending state changes. Pauses 
	 * the pin manager's downloads while there are pending downloads and resumes them otherwise.
	 */
	private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(Boolean hasDownloads) {
			// Locks the handler object, not the ApplicationDownloadManager. Concurrent dispatches
			// cannot both toggle the flag.
			synchronized(this) {
				// hasDownloads is unboxed here, so a null value throws NullPointerException.
				if(_cachingWindowHasPendingDownloads != hasDownloads) {
					_cachingWindowHasPendingDownloads = hasDownloads;
					
					if(_cachingWindowHasPendingDownloads) {
						_pinManager.pauseDownloads();
					} else {
						_pinManager.resumeDownloads();
					}
				}
			}
		}
	};
}

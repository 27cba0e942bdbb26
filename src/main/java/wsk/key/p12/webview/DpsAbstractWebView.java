/*
 * Builds the shared base for content web views. The constructor injects collaborators from the
 * application graph, installs the web view client, JavaScript bridge and chrome client, creates a
 * local gesture listener, and picks an HTML contract from isMigrated. Each touch goes through
 * onTouchEvent, which records down and up copies and raw coordinates. It then passes the event to
 * routeEvent when the contract enables viewer navigation, straight to the WebView when it doesn't,
 * or to the central gesture detector once cancelCurrentGestureForWebView has run. loadContent,
 * unloadContent and onPageFinished drive the load flags and the lifecycle delegate's ready state,
 * and they attach or detach the fragment pause and resume handlers.
 */
package wsk.key.p12.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.gesture.DpsGestureDetector;
import wsk.key.p12.collectionview.gesture.HasOnDoubleTapListener;
import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.collectionview.gesture.VisibilityOverrider;
import wsk.key.p12.content.IContent;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.UriUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.web.DpsWebChromeClient;
import wsk.key.p12.web.WebViewUtils;

/**
 * The abstract base implementation of a lightweight WebView. It handles initializing the web view
 * and routing gesture events between the web view and the central gesture detector.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView
	extends WebView
	implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider, IContent
{

	///////////////////////////////////////////////////////////////////////////////////////////////////
    // IMMUTABLE DATA
    ///////////////////////////////////////////////////////////////////////////////////////////////////

	protected final CollectionContext _context;
	protected final ContentElement _contentElement;
	/**
	 * The injected fields are filled in the constructor before initViews reads _webViewUtils, so
	 * subclasses see them from then on.
	 */
	@Inject
	protected SignalFactory _signalFactory;
	@Inject
	protected DpsGestureDetector _centralGestureDetector;
	@Inject
	protected BackgroundExecutor _backgroundExecutor;
	@Inject
	protected NetworkUtils _networkUtils;
	@Inject
    protected ThreadUtils _threadUtils;
    @Inject
	WebViewUtils _webViewUtils;


	///////////////////////////////////////////////////////////////////////////////////////////////////
    // MUTABLE DATA
    ///////////////////////////////////////////////////////////////////////////////////////////////////

	protected DpsWebViewClient _webViewClient = null;
	protected DpsWebViewGestureListener _localGestureListener = null;
	/**
	 * Not assigned in this class, yet onCreateInputConnection, loadContent, unloadContent,
	 * onPageFinished and makeVisible all call it, so it must be set before any of them runs.
	 */
	protected IContentLifecycle _lifecycleDelegate = null;
	/**
	 * Read only by the first load after a reset; when true, that load turns on overview mode and
	 * the wide viewport.
	 */
	protected boolean _scaleContentToFit = true;
	/**
	 * When true, the first load makes the background fully transparent and switches to a software
	 * layer for the rest of that call.
	 */
	protected boolean _useTransparentBackground = false;
	/**
	 * Gate for all touch handling; when false, onTouchEvent returns false and passes the event
	 * nowhere.
	 */
	protected boolean _userInteractionEnabled = true;
	/**
	 * Page to load; loadContent loads it only when UriUtils.isResolvableUri accepts it, and adds
	 * any pending named anchor as its fragment.
	 */
	protected Uri _uri = null;
    /**
     * Contains the named anchor to use once. It is cleared when the next load reads it.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    /**
     * True when loading has been done, whether it has finished or not.
     */
	protected boolean _hasLoaded = false;
    /**
     * Set by onPageFinished and cleared by unloadContent; touches are refused until it is true, so
     * gestures made while a page loads are dropped.
     */
    protected boolean _loadCompleted = false;

	// Lifecycle management

	private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			// The WebView is not resumed while the activity is changing configuration, so it does
			// not pause and resume around that change.
			if (!_context.getActivity().isChangingConfigurations()) {
				onResume();
			}
		}
	};

	private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			// Same rule as the resume handler: a pause caused by a configuration change is
			// skipped.
			if (!_context.getActivity().isChangingConfigurations()) {
				onPause();
			}
		}
	};

	// Gesture data

	protected boolean _hasSentDownToWebView = false;
	/**
	 * Receiver of the current gesture; it is reset to UNKNOWN on every ACTION_DOWN, and this class
	 * itself only ever sets WEBVIEW, while routeEvent treats CENTRAL as the central detector
	 * owning the gesture.
	 */
	protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
	/**
	 * Copy of the last ACTION_DOWN made with MotionEvent.obtain; resetDownEvent recycles the old
	 * copy, while retrieveLatestDownEventForConsumption hands the copy to the caller without
	 * recycling it.
	 */
	private MotionEvent _latestDownEvent = null;
	private MotionEvent _latestUpEvent = null;
	/**
	 * Raw screen coordinates of the last event that onTouchEvent accepted, kept for getLatestX and
	 * getLatestY.
	 */
	private float _latestX;
	private float _latestY;
	/**
	 * Start and previous positions plus directions for the current gesture, reset on every
	 * ACTION_DOWN.
	 */
	private final GestureMotionState _gestureMotionState = new GestureMotionState();
	/**
	 * Reused buffer for getLocationOnScreen, so move events allocate nothing; both routeEvent and
	 * GestureMotionState.reset write into it.
	 */
	private final int[] _viewLocation = new int[2];
	/**
	 * Set by cancelCurrentGestureForWebView; from then until the next ACTION_DOWN, every event
	 * goes to the central detector.
	 */
	protected boolean _webViewNavigationCancelled = false;
	/**
	 * Makes sure the saved down event is replayed to the central detector only once after
	 * cancellation, so that detector sees the gesture begin with ACTION_DOWN.
	 */
	private boolean _hasSentDownToCentral = false;
	/**
	 * Chosen once in the constructor; its isViewerNavigationEnabled decides whether onTouchEvent
	 * splits events through routeEvent.
	 */
	private final IHtmlContract _contract;

	// Scroll

	/**
	 * This array contains all ScrollListener objects that listen for scroll end events on this page.
	 */
	private ArrayList<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();


	/**
	 * Order matters: injection must come before initViews, which uses _webViewUtils. _context,
	 * _contentElement and _webViewClient must also be set first, because initViews hands them to
	 * the bridge and installs the client. The contract is built last and receives this view.
	 */
	public DpsAbstractWebView(CollectionContext context, ContentElement contentElement, String webViewId, boolean isMigrated) {
		super(context.getActivity());
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_context = context;
		_contentElement = contentElement;
		_webViewClient = new DpsWebViewClient(_contentElement, isMigrated);
        initViews(webViewId);
        _localGestureListener = new DpsWebViewGestureListener(this);

		// Migrated content uses the migrated contract, everything else the Jupiter contract
		DpsLog.d(DpsLogCategory.WEBVIEW, "Instantiating WebView for Jupiter Contract? webView id: %s isMigrated: %s.", webViewId, isMigrated);
		if (isMigrated) {
			_contract = new MigratedHtmlContract(this);
		} else {
			_contract = new JupiterHtmlContract(this, _context);
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// While the content is in view and the keyboard accepts text, the layer type is switched
		// to software and then to hardware, so in that case the view always ends on a hardware
		// layer before the connection is created.
		if(IContentLifecycle.LifecycleState.IN_VIEW == this._lifecycleDelegate.getLifecycleState()){
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if ((imm != null && imm.isAcceptingText()))
			{
				DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}

		return super.onCreateInputConnection(outAttrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean touchEventHandled = false;

		// Both conditions must hold; otherwise the event is logged and false is returned, so it is
		// not consumed here.
		if (_userInteractionEnabled && _loadCompleted) {
			int action = event.getActionMasked();

			// The central detector's flag is set on this view's ACTION_DOWN and cleared on UP or
			// CANCEL, so a new ACTION_DOWN that arrives while it is still set is skipped and false
			// is returned.
			if (! (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN)) {
				int[] locationOnScreen = new int[2];
				getLocationOnScreen(locationOnScreen);

                // A secondary pointer down while the view sits at the left edge of the screen hands
				// the gesture to this web view.
				if (action == MotionEvent.ACTION_POINTER_DOWN && locationOnScreen[0] == 0) {
					setGestureTarget(GestureTarget.WEBVIEW);
				}

                // ACTION_DOWN claims the central detector's pointer flag and resets all
                // per-gesture state; UP and CANCEL release the flag.
                if (action == MotionEvent.ACTION_DOWN) {
                    _centralGestureDetector.setDpsHandlingPointer(true);
                    resetGestureState(event, locationOnScreen);
                } else if (action == MotionEvent.ACTION_UP) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
					// A copy is kept because the framework reuses MotionEvent objects; it stays
					// until the next down recycles it or retrieveLatestUpEventForConsumption takes
					// it.
					setLatestUpEvent(MotionEvent.obtain(event));

					// Listeners fire only when the web view owned the gesture and some vertical
					// movement was seen. yDirection changes only in routeEvent's non-central
					// branch, so with viewer navigation disabled it stays NONE and no listener
					// fires.
					if (_gestureTarget == GestureTarget.WEBVIEW && _gestureMotionState.yDirection != Direction.NONE) {
						for (ScrollListener listener : _scrollListeners) {
							listener.onScrollEnd(_gestureMotionState.yDirection);
						}
					}
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                }
                _latestX = event.getRawX();
                _latestY = event.getRawY();
                DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);

				// Three routes: with navigation enabled and not cancelled, routeEvent splits the
				// events and the result is true. Without navigation, the WebView's own result is
				// returned. After cancellation, everything goes to the central detector and counts
				// as handled.
				if (_contract.isViewerNavigationEnabled() && !_webViewNavigationCancelled) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");
					routeEvent(event);
					touchEventHandled = true;
				} else if (! _webViewNavigationCancelled) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");
					touchEventHandled = super.onTouchEvent(event);
				} else { // routing all events to the central gesture detector
				    DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");
					if (! _hasSentDownToCentral) {
						_hasSentDownToCentral = true;
						sendToCentral(_latestDownEvent);
					}
                    // sendToCentral rewrites the event's location to raw coordinates in place, so
                    // callers up the chain see the changed event.
                    sendToCentral(event);
					touchEventHandled = true;
				}
			}
		} else {
			DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
		}
		return touchEventHandled;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _localGestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _localGestureListener;
	}

    @Override
    public View getView() {
        return (View)this;
    }

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Only hardware and software layer types are applied, with no paint, and return true; any
		// other value, LAYER_TYPE_NONE included, is ignored and returns false.
		boolean enableHardwareAcceleration = false;

		switch (layerType) {
            case View.LAYER_TYPE_HARDWARE:
                // intentional fall-through
            case View.LAYER_TYPE_SOFTWARE:
                enableHardwareAcceleration = true;
                super.setLayerType(layerType, null);
                break;
            default:
                break;
        }
		return enableHardwareAcceleration;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		return 0;
	}

    @Override
    public boolean actingVisible() {
        return true;
    }

	public MotionEvent retrieveLatestDownEventForConsumption() {
		// The stored copy goes to the caller and the field is cleared, so a second call returns
		// null until the next ACTION_DOWN; the caller then owns the event, because resetDownEvent
		// no longer sees it to recycle it.
		MotionEvent latestDownEventToConsume = getLatestDownEvent();
		setLatestDownEvent(null); // set it to null so we can use it tracking later
		return latestDownEventToConsume;
	}

	/**
	 * Get the latest {@link android.view.MotionEvent} that is an MotionEvent.ACTION_UP and
	 * reset that event to null.
	 * @return The latest MotionEvent.ACTION_UP or null.
	 */
	public MotionEvent retrieveLatestUpEventForConsumption() {
		// Below Lollipop, while the collection activity's support action mode is active, null is
		// returned and the stored up event is kept for a later call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Activity activity = _context.getActivity();
			if (activity instanceof CollectionActivity) {
				boolean supportActionModeActive = ((CollectionActivity) activity).isSupportActionModeActive();
				if(supportActionModeActive) {
					return null;
				}
			}
		}
		MotionEvent latestUpEventToConsume = getLatestUpEvent();
		setLatestUpEvent(null);
		return latestUpEventToConsume;
	}

	public float getLatestX() {
		return _latestX;
	}

	public float getLatestY() {
		return _latestY;
	}

	public void consumeTouchEvent(MotionEvent event) {
		// Passes the event straight to the WebView's own handling, bypassing this class's routing
		// and flags; a null event is logged and dropped.
		if (event != null) {
			super.onTouchEvent(event);
		} else {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
		}
	}

	public boolean isOffsetX() {
		// True once the content has scrolled away from its left edge; isOffsetY does the same for
		// the top.
		return getScrollX() > 0;
	}

	public boolean isOffsetY() {
		return getScrollY() > 0;
	}

	public boolean isUserInteractionEnabled() {
		return _userInteractionEnabled;
	}

	public DpsWebViewClient getWebViewClient() {
		return _webViewClient;
	}

	public GestureTarget getGestureTarget() {
		return _gestureTarget;
	}

	public void setGestureTarget(GestureTarget newGestureTarget) {
		_gestureTarget = newGestureTarget;
	}

	public MotionEvent getLatestDownEvent() {
		return _latestDownEvent;
	}

	public int getVerticalScrollExtent() {
		// These wrappers make View's protected scroll measurements public: extent is the visible
		// size, offset the scroll position and range the full content size, all in pixels.
		return computeVerticalScrollExtent();
	}

	public int getVerticalScrollOffset() {
		return computeVerticalScrollOffset();
	}

	public int getVerticalScrollRange() {
		return computeVerticalScrollRange();
	}

	public int getHorizontalScrollExtent() {
		return computeHorizontalScrollExtent();
	}

	public int getHorizontalScrollOffset() {
		return computeHorizontalScrollOffset();
	}

	public int getHorizontalScrollRange() {
		return computeHorizontalScrollRange();
	}

	public boolean loadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
		boolean contentLoaded = false;
		// The layer type is saved so that a layer change made for a transparent background is
		// undone at the end of this call.
		int priorLayerType = getLayerType();
		// Zoom settings are applied on every call, loaded or not: pinch zoom works while the
		// on-screen zoom buttons stay hidden.
		getSettings().setSupportZoom(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);

		// The setup below runs only on the first call after construction, forceNextReload or
		// unloadContent; later calls only make the view visible and return false.
		if (!_hasLoaded) {
			if (_scaleContentToFit) {
				// set overview to be true to automatically scale the page down to the screen's size.
				getSettings().setLoadWithOverviewMode(true);
				// set wide view to be true since it automatically loads pages to support wider
				// display
				getSettings().setUseWideViewPort(true);
			}

			if (_useTransparentBackground) {
                setBackgroundColor(0x00000000);
                setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}

			// If the URI isn't resolvable, nothing loads, _hasLoaded stays false and the anchor is
			// kept, so the next call tries again; the method still returns true and adds the
			// handlers.
			if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                Uri.Builder builder = _uri.buildUpon();
                // If there's a named anchor, clear it out after reading it.
                // Do so only if we actually have a URL to load right now.
                final String namedAnchor = _namedAnchor.getAndSet(null);
                // The anchor is read and cleared atomically and set as the encoded fragment; for
                // example, a page index.html with anchor chap2 loads index.html#chap2.
                builder.encodedFragment(namedAnchor);
                String uriString = builder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uriString);
                loadUrl(uriString);
				_hasLoaded = true;
			}
			contentLoaded = true; // if already loaded, return false, otherwise true so the subclass can do its thing.
			// The handlers are attached here and detached in unloadContent, so WebView pause and
			// resume follow the fragment while content is loaded.
			_context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
			_context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
		}
		// Runs on every call and lifts the visibility blocker that unloadContent adds.
		makeVisible();
		// Restores the layer type saved at the start, so the software layer set for a transparent
		// background does not outlast this call.
		setLayerType(priorLayerType, null);
		return contentLoaded;
	}

    public void reloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        // Clearing _hasLoaded first makes loadContent go through the full setup again, which reads
        // any new named anchor and adds the fragment handlers again.
        forceNextReload();
        loadContent();
    }

    public void forceNextReload() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
		// Need to set hasLoaded to false, because loadContent() is based off of _hasLoaded.
		// The webview is not emptied here, so the next loadContent() loads content into it again.
		_hasLoaded = false;
	}

	public void unloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        // Adds a visibility blocker before blanking the page; only makeVisible, which loadContent
        // calls, removes it.
        _lifecycleDelegate.addVisibilityBlocker(this);
        loadUrl("about:blank");
		_hasLoaded = false;
        // Clearing _loadCompleted makes onTouchEvent refuse touches until onPageFinished runs for
        // the next page.
        _loadCompleted = false;
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		_context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
		_context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
	}

    public void onPageFinished() {
        // Marks the page complete, which turns on touch handling, and reports full readiness to
        // the lifecycle delegate.
        _loadCompleted = true;
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

	public void addScrollListener(ScrollListener listener) {
		// Null is ignored. Duplicates are allowed and are notified once per registration, and each
		// removeScrollListener call drops only the first match.
		if (listener != null) {
			_scrollListeners.add(listener);
		}
	}

	public void removeScrollListener(ScrollListener listener) {
		if (listener != null) {
			_scrollListeners.remove(listener);
		}
	}


	// Internals

    void makeVisible() {
        _lifecycleDelegate.removeVisibilityBlocker(this);
    }

    void initViews(final String webViewId) {
        // Called from the constructor, so it relies on injection and on _context, _contentElement
        // and _webViewClient being set already; the bridge object is exposed to page script under
        // the given name.
        _webViewUtils.applyViewerConfig(this);
        getSettings().setAllowUniversalAccessFromFileURLs(true);
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        addJavascriptInterface(new DpsWebViewJavascriptInterface(_context, _contentElement, new JavascriptEventToViewerGesture(this), webViewId), "_adobedps_native_overlay");
        setWebViewClient(_webViewClient);
        setWebChromeClient(new DpsWebChromeClient());
    }

    boolean isViewerNavigationEnabled() {
    	return _contract.isViewerNavigationEnabled();
    }

    /**
	 * Cancels the current gesture for the web view.
	 */
	void cancelCurrentGestureForWebView() {
		// The flag is set first so the rest of this gesture goes to the central detector. The
		// WebView then receives a cancel built from a copy of the stored down event, which leaves
		// the stored copy untouched.
		_webViewNavigationCancelled = true;
		// Send a touch event with MotionEvent.ACTION_CANCEL *in* the web view.
		MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
		cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancelEvent);
	}

	private void setLatestDownEvent(MotionEvent event) {
		_latestDownEvent = event;
	}

	private MotionEvent getLatestUpEvent() {
		return _latestUpEvent;
	}

	private void setLatestUpEvent(MotionEvent event) {
		_latestUpEvent = event;
	}

    /**
     * Given the event, figure out the gesture target, set the gesture target, and send the event
     * to the gesture target.
     * @param event The event to be sent to the gesture target.
     */
    private void routeEvent(MotionEvent event) {
		// While CENTRAL owns the gesture, only ACTION_MOVE checks whether to hand control back,
		// and it tracks the view's on-screen X rather than the finger position.
		if (_gestureTarget == GestureTarget.CENTRAL) {
            // While central handles the gesture, track the horizontal direction the view moves in.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                getLocationOnScreen(_viewLocation);

                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = Direction.LEFT;
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = Direction.RIGHT;
                }

                // Once the view has been moved back across its starting X position and the web
                // view can still scroll in that direction, give control back to the web view.
                if (_gestureMotionState.xDirection == Direction.LEFT &&
                        _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos &&
                        _viewLocation[0] <= _gestureMotionState.offsetXPos &&
                        willWebViewScroll(_gestureMotionState)) {
                    // Example: start offset 0, previous X 40, now -5 while moving left. Since 40 >
                    // 0 and -5 <= 0, the target becomes WEBVIEW if the web view can still scroll;
                    // the crossing is caught only on the move that passes the start.
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if (_gestureMotionState.xDirection == Direction.RIGHT &&
                        _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos &&
                        _viewLocation[0] >= _gestureMotionState.offsetXPos &&
                        willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }
                // Updated after the check, so the next move is compared with this position.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // Checked again because the block above may just have switched the target.
            if (_gestureTarget == GestureTarget.CENTRAL) {
                sendToCentral(event);

				// UP and CANCEL also go to the WebView itself, so it sees each gesture end even
				// when the central detector handled the rest.
				if( event.getActionMasked() == MotionEvent.ACTION_UP ||
					event.getActionMasked() == MotionEvent.ACTION_CANCEL ) {
					super.onTouchEvent(event);
				}

            } else {
                // don't send to central, but intercept this event and this event alone
                // now that it caused the gesture motion state to switch
                super.onTouchEvent(event);
            }
        } else {
            // Raw Y is compared with the previous event. Equal values keep the last direction, so
            // an UP at the same height keeps the direction of the last movement. Example: previous
            // 300 and now 280 gives UP.
            if (event.getRawY() < _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = Direction.UP;
            } else if (event.getRawY() > _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = Direction.DOWN;
            }
            _gestureMotionState.prevYPos = event.getRawY();
            // Send the event to the web view, but don't set its X position.
            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(MotionEvent event) {
        // The event's location is replaced in place with raw coordinates, so the central detector
        // gets screen positions wherever this view sits.
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    private void resetGestureState(MotionEvent event, int[] locationOnScreen) {
        // reset latest down event
        // reset latest up event
        final MotionEvent latestUpEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        if (latestUpEvent != null) {
            latestUpEvent.recycle();
        }

        resetDownEvent(event);

        // reset has sent down to web view flag
        _hasSentDownToWebView = false;
        // reset gesture target
        setGestureTarget(GestureTarget.UNKNOWN);
        // reset web view nav relinquished flag
        _webViewNavigationCancelled = false;
        // reset has sent down to central flag
        _hasSentDownToCentral = false;

        // reset gesture motion state
        _gestureMotionState.reset(event);
    }

	protected void setReadingApiEnabled(boolean readingApiEnabled) {
    	// Default implementation does nothing.
	}

	private boolean willWebViewScroll(GestureMotionState gestureMotionState) {
        // LEFT counts as scrollable unless the right edge is reached exactly: scrollX 200 plus
        // width 800 equals range 1000, so it can't scroll further. RIGHT counts as scrollable
        // unless scrollX is 0. NONE always gives false.
        int webContentWidth = computeHorizontalScrollRange();
        int webViewWidth = getWidth();
        int webViewScrollXPos = getScrollX();

        boolean scrollable = false;

        if (gestureMotionState.xDirection == Direction.LEFT) {
            if (webViewScrollXPos + webViewWidth != webContentWidth) {
                scrollable = true;
            }
        } else if (gestureMotionState.xDirection == Direction.RIGHT) {
            if (webViewScrollXPos != 0) {
                scrollable = true;
            }
        }

        return scrollable;
	}

    private void resetDownEvent(MotionEvent event) {
        // The new copy is stored before the old one is recycled, so the field never points at a
        // recycled event.
        final MotionEvent latestDownEvent = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(event));
        if (latestDownEvent != null) {
            latestDownEvent.recycle();
        }
    }

    /**
	 * Called when a gesture that the web view handled ends with a vertical movement, with the
	 * last vertical direction of that movement.
	 */
	public interface ScrollListener {
		public void onScrollEnd(Direction direction);
	}

    /**
	 * Used to indicate which direction is currently being traversed on the web view.
	 */
	public enum Direction {
		/**
		 * Used to represent no direction.
		 */
		NONE,
		/**
		 * Used to represent the direction to the left.
		 */
		LEFT,
		/**
		 * Used to represent the direction to the right.
		 */
		RIGHT,
        /**
         * Used to represent the vertical direction up.
         */
        UP,
        /**
         * Used to represent the vertical direction down.
         */
        DOWN
	}


    /**
     * X values are the view's screen position from getLocationOnScreen; Y values are the finger's
     * raw screen Y.
     */
    private class GestureMotionState {
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public float offsetYPos = 0;
        public float prevYPos = 0;
        public Direction xDirection = Direction.NONE;
        public Direction yDirection = Direction.NONE;

        public void reset(MotionEvent event) {
            // Writes into the outer _viewLocation buffer; both X fields start at the view's
            // current screen X and both Y fields at the down event's raw Y.
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            _gestureMotionState.offsetYPos = event.getRawY();
            _gestureMotionState.prevYPos = event.getRawY();
            xDirection = Direction.NONE;
            yDirection = Direction.NONE;
        }
    }
}

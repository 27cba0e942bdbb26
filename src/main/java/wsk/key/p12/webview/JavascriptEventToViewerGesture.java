package wsk.key.p12.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.collectionview.gesture.DpsGestureDetector;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * Processes events originating from the JS layer (from the article) and forwards
 * them as appropriate to the viewer gesture layer based on the touch events determined
 * by the WebView instance.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler
{
    /**
     * Supplies scroll offsets and the stored touch events, and receives the chosen gesture target.
     */
    private final DpsAbstractWebView _webView;
    @Inject DpsGestureDetector _centralGestureDetector;
    
    /**
     * @param webView - Required to determine when WebView offset is maxed in either vertical or horizontal
     * directions so that both WebView and the in-app gesture detector can know.
     */
    public JavascriptEventToViewerGesture(DpsAbstractWebView webView)
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }
    
    @Override
    public void onJSEvent(String eventType, int scrollX, int scrollY, int diffX, int diffY, boolean consumed)
    {
        // While the page has viewer navigation turned off, every event is ignored and the WebView
        // keeps all gestures.
        if(!_webView.isViewerNavigationEnabled()) { return; }
        if("touchstart".equals(eventType))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
        }
        
        if("touchmove".equals(eventType))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
            // A move the page consumed, or one the WebView can scroll, claims the gesture for the
            // WebView.
            if(consumed || canScroll(scrollX, scrollY, diffX, diffY))
            {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);  
            }
            
            // If JS did not consume the move and no target has been chosen yet,
            // hand the gesture over to the central gesture detector.
            if(!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN)
            {
                // Touch dispatch and view state are handled on the main thread, so the handoff is
                // posted there. The target may change before it runs.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                        // If the central detector no longer tracks the pointer, the handoff is
                        // dropped and the target stays UNKNOWN.
                        if(!_centralGestureDetector.isDpsHandlingPointer())
                        {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                            return;
                        }

                        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                        // Set before replaying. Later moves then fail the UNKNOWN check above and
                        // do not start a second handoff.
                        _webView.setGestureTarget(GestureTarget.CENTRAL);
                        
                        if(downEvent != null)
                        {
                            // Replay the down event in raw screen coordinates so the central detector sees the gesture start.
                            downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    downEvent.hashCode(), downEvent.getAction(), downEvent.getX(), downEvent.getY(), downEvent.getRawX(), downEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(downEvent);
                            downEvent.recycle();
                        }
                        
                        // Synthetic move at the latest stored position, with down time, event time
                        // and meta state all 0.
                        final MotionEvent topMostMotion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                topMostMotion.hashCode(), topMostMotion.getAction(), topMostMotion.getX(), topMostMotion.getY(), topMostMotion.getRawX(), topMostMotion.getRawY());
                        _centralGestureDetector.onTouchEvent(topMostMotion);
                        
                        // Cancel the gesture in the WebView so it stops handling it.
                        final MotionEvent cancelPostEvent = MotionEvent.obtain(topMostMotion);
                        cancelPostEvent.setAction(MotionEvent.ACTION_CANCEL);
                        // Both synthetic events are obtained and recycled within this runnable.
                        _webView.consumeTouchEvent(cancelPostEvent);
                        cancelPostEvent.recycle();
                        topMostMotion.recycle();
                    }
                });
                
            }
        } 
        else if("touchend".equals(eventType) || "touchcancel".equals(eventType) || "touchleave".equals(eventType))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // When the WebView owned the gesture, the stored up event reaches the central
                    // detector as a cancel, so its pending gesture ends as cancelled rather than
                    // completed.
                    if(consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW)
                    {
                        MotionEvent topMostMotion = _webView.retrieveLatestUpEventForConsumption();
                        if(topMostMotion != null)
                        {
                            topMostMotion.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    topMostMotion.hashCode(), topMostMotion.getAction(), topMostMotion.getX(), topMostMotion.getY(), topMostMotion.getRawX(), topMostMotion.getRawY());
                            _centralGestureDetector.onTouchEvent(topMostMotion);
                        }
                    }
                    else
                    {
                        // Posted again, so the replay runs on a later pass of the main loop.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The touch may have been handled entirely in JavaScript, so the central
                                // detector never saw the up. Replay the latest down and up so its state resets.
                                final MotionEvent downMotion = _webView.retrieveLatestDownEventForConsumption();
                                if(downMotion != null)
                                {
                                    _centralGestureDetector.onTouchEvent(downMotion);
                                    downMotion.recycle();
                                }
                                
                                final MotionEvent upMotion = _webView.retrieveLatestUpEventForConsumption();
                                if(upMotion != null)
                                {
                                    _centralGestureDetector.onTouchEvent(upMotion);
                                    upMotion.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }
    
    /**
     * The WebView can scroll if the movement is mostly horizontal and it has a horizontal
     * offset, or mostly vertical and it has a vertical offset, in the positive direction.
     */
    @Override
    public boolean canScroll(int scrollX, int scrollY, int diffX, int diffY)
    {
        // Integer division. For example, diffX 10 and diffY 4 give 0, which counts as horizontal.
        // diffX 4 and diffY 10 give 2, and diffX 10 and diffY -15 give 1, both vertical. A diffX
        // of 0 counts as vertical.
        final int slope = (diffX != 0) ? Math.abs((diffY / diffX)) : Integer.MAX_VALUE;
        // Only a positive offset together with positive movement along the dominant axis counts.
        // Any other move leaves the gesture unclaimed.
        return (slope < 1 && _webView.isOffsetX() && scrollX > 0 && diffX > 0) ||
               (slope >= 1  && _webView.isOffsetY() && scrollY > 0 && diffY > 0);
    }
}

// Injected after a (non-migrated) article page has loaded (DpsWebViewClient.onPageFinished).
// 1. The page's touches reach the viewer: each touch event is passed to
//    _adobedps_native_overlay.jsEvent(type, scrollX, scrollY, dX, dY, consumed), the finger's move
//    since the last event and whether the page kept the event (preventDefault).
// 2. The page's navigation API, backed by the viewer's adobeDPSHTMLNative object:
//    adobeDPS.Gesture.disableNavigation() / enableNavigation() / isNavigationEnabled(),
//    toggleNavigationUI(), relinquishCurrentGesture(), and navigationChangedSignal, which the
//    viewer dispatches when navigation is turned on or off.
(function () {
    var native = window.adobeDPSHTMLNative;
    if (native && !(window.adobeDPS && window.adobeDPS.Gesture)) {
        var handlers = [];
        window.adobeDPS = window.adobeDPS || {};
        window.adobeDPS.Gesture = {
            navigationChangedSignal: {
                add: function (handler) { handlers.push(handler); },
                remove: function (handler) {
                    var i = handlers.indexOf(handler);
                    if (i >= 0) { handlers.splice(i, 1); }
                },
                dispatch: function (enabled) {
                    handlers.slice().forEach(function (handler) { handler(enabled); });
                }
            },
            disableNavigation: function () { return native.setViewerNavigationEnabled(false); },
            enableNavigation: function () { return native.setViewerNavigationEnabled(true); },
            isNavigationEnabled: function () { return native.isViewerNavigationEnabled(); },
            toggleNavigationUI: function () { return native.toggleNavigationUI(); },
            relinquishCurrentGesture: function () { return native.relinquishCurrentGesture(); }
        };
    }
    var bridge = window._adobedps_native_overlay;
    if (!bridge || window._adobedpsEventBridge) {
        return;
    }
    window._adobedpsEventBridge = true;
    var lastX = 0, lastY = 0;
    function send(event) {
        var touch = (event.changedTouches && event.changedTouches[0]) || event;
        var dX = 0, dY = 0;
        if (event.type !== 'touchstart') {
            dX = Math.round(touch.screenX - lastX);
            dY = Math.round(touch.screenY - lastY);
        }
        lastX = touch.screenX;
        lastY = touch.screenY;
        bridge.jsEvent(event.type, Math.round(window.scrollX), Math.round(window.scrollY), dX, dY, event.defaultPrevented);
    }
    ['touchstart', 'touchmove', 'touchend', 'touchcancel', 'touchleave'].forEach(function (type) {
        window.addEventListener(type, send, false);
    });
})();

// Injected after the article page has loaded (DpsWebViewClient.onPageFinished), so the
// touches of the page reach the viewer (a no-op when the early script already did this). Each touch event is passed to
// _adobedps_native_overlay.jsEvent(type, scrollX, scrollY, dX, dY, consumed): the finger's move
// since the last event and whether the page kept the event (preventDefault). From these the
// viewer decides whether the page or the viewer (paging, HUD) owns the gesture.
(function () {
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

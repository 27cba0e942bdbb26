// Injected after every article page has loaded (DpsWebViewClient.onPageFinished).
// window.open hands the address to the viewer, which opens navto:// and goto:// links itself,
// web and file addresses in its own browser, and anything else in another app.
(function () {
    var bridge = window._adobedps_native_overlay;
    if (!bridge || window._adobedpsNewWindows) {
        return;
    }
    window._adobedpsNewWindows = true;
    window.open = function (url) {
        if (url) {
            bridge.openInNewWindow(new URL(String(url), document.baseURI).href);
        }
        return null;
    };
})();

// Injected after the article page has loaded (DpsWebViewClient.onPageFinished).
// Walks the page's links: a tap on one that leaves the article (navto://, goto://, a web address
// or another app's scheme) is handed to the viewer instead of loading in the article's own view.
// Links to files of the article and anchors within the page load as usual.
(function () {
    var bridge = window._adobedps_native_overlay;
    if (!bridge) {
        return;
    }
    function leavesArticle(link) {
        var scheme = link.protocol.replace(':', '').toLowerCase();
        return scheme !== 'file' && scheme !== 'javascript' && scheme !== 'about' && scheme !== 'data';
    }
    function onClick(event) {
        if (!event.defaultPrevented && leavesArticle(this)) {
            event.preventDefault();
            bridge.openInNewWindow(this.href);
        }
    }
    var links = document.getElementsByTagName('a');
    for (var i = 0; i < links.length; i++) {
        if (links[i].href && !links[i]._adobedpsWalked) {
            links[i]._adobedpsWalked = true;
            links[i].addEventListener('click', onClick, false);
        }
    }
})();

/*
 * Screen measures for the lesson start page (copied by PlayerUpdater to javascript/screen-utils.js).
 */
(function (window) {
    var ScreenUtils = {
        // CSS pixel width of the web view
        width: function () {
            return window.innerWidth || document.documentElement.clientWidth;
        },

        // CSS pixel height of the web view
        height: function () {
            return window.innerHeight || document.documentElement.clientHeight;
        },

        isPortrait: function () {
            return ScreenUtils.height() >= ScreenUtils.width();
        },

        // device pixels per CSS pixel
        density: function () {
            return window.devicePixelRatio || 1;
        }
    };

    window.ScreenUtils = ScreenUtils;
})(window);

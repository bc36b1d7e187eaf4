/*
 * Picks the semi-responsive layout of a lesson for the current screen width (copied by
 * PlayerUpdater to javascript/semi-responsive-layout-chooser.js).
 *
 * layouts: [{ id: "default", threshold: 1200 }, { id: "phone", threshold: 600 }, ...]; a layout
 * fits when the screen is at least its threshold wide. The widest fitting layout wins; when none
 * fits, the narrowest one is used.
 */
(function (window) {
    var SemiResponsiveLayoutChooser = {
        choose: function (layouts, screenWidth) {
            var best = null;
            var narrowest = null;
            for (var i = 0; i < layouts.length; i++) {
                var layout = layouts[i];
                var threshold = Number(layout.threshold) || 0;
                if (narrowest === null || threshold < Number(narrowest.threshold)) {
                    narrowest = layout;
                }
                if (threshold <= screenWidth && (best === null || threshold > Number(best.threshold))) {
                    best = layout;
                }
            }
            var chosen = best || narrowest;
            return chosen ? chosen.id : null;
        }
    };

    window.SemiResponsiveLayoutChooser = SemiResponsiveLayoutChooser;
})(window);

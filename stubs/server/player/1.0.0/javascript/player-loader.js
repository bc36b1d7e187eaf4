// Scripts folder of the stand-in player 1.0.0; PlayerUpdater adds start.html's screen-utils.js and
// semi-responsive-layout-chooser.js beside this file.
window.playerScripts = "1.0.0";

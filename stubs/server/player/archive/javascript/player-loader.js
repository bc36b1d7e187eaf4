// Scripts folder of the stand-in player ${version}; PlayerUpdater adds start.html's screen-utils.js and
// semi-responsive-layout-chooser.js beside this file.
window.playerScripts = "${version}";

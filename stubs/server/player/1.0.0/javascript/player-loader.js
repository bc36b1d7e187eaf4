// Loads icplayer 1.0.0 for start.html.
window.playerLoader = { version: "1.0.0", script: "../icplayer/icplayer.nocache.js" };

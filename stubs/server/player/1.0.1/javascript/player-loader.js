// Loads icplayer 1.0.1 for start.html.
window.playerLoader = { version: "1.0.1", script: "../icplayer/icplayer.nocache.js" };

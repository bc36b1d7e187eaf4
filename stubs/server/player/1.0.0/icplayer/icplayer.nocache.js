// Stand-in lesson player 1.0.0: shows the pages of pages/main.xml one after another.
window.icPlayerVersion = "1.0.0";

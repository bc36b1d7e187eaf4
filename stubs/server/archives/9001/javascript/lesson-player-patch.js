// Lesson packages may carry player files; the app leaves javascript/ and icplayer/ out when it unzips.
window.lessonPlayerPatch = true;

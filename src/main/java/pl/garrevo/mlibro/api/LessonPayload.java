package pl.garrevo.mlibro.api;

import java.util.ArrayList;

/**
 * The constructor arguments are not stored, and setEntries discards its list.
 */
public class LessonPayload {

    public LessonPayload(long serverTime, String status, int totalPage, int currentPage, int count, String title) {
        new ArrayList<>();
    }

    public void setEntries(ArrayList<ScoreEntry> entries) {
    }
}

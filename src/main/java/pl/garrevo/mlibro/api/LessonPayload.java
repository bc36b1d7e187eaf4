/*
 * Accepts score totals and page entries but stores none of them.
 */
package pl.garrevo.mlibro.api;

import java.util.ArrayList;

public class LessonPayload {

    public LessonPayload(long id, String score, int errorsCount, int checksCount, int mistakeCount, String totalTime) {
    }

    public void setEntries(ArrayList<ScoreEntry> entries) {
    }
}

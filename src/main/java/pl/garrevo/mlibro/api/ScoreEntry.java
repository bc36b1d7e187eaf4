/*
 * Accepts one page's score figures in its constructor and stores none of them.
 */
package pl.garrevo.mlibro.api;

public class ScoreEntry {

    public ScoreEntry(int id, String name, int score, int errorsCount, int checksCount, int mistakeCount, int time) {
    }

}

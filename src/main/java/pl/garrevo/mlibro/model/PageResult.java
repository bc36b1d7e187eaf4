/*
 * Holds one page's results as strings and offers two derived values: a whole-number score percent
 * and the previous page number.
 */
package pl.garrevo.mlibro.model;

import norretix.exception.NorretixException;

public class PageResult {

    /**
     * Kept as text; ScoreReport writes it verbatim into the page element's number attribute.
     */
    private String number;

    private String name;

    private String score;

    private String errorsCount;

    private String checksCount;

    private String mistakeCount;

    private String time;

    public PageResult(String number, String name, String score, String errorsCount, String checksCount, String mistakeCount, String time) {
        this.number = number;
        this.name = name;
        this.score = score;
        this.errorsCount = errorsCount;
        this.checksCount = checksCount;
        this.mistakeCount = mistakeCount;
        this.time = time;
    }

    public String getChecksCount() {
        return checksCount;
    }

    public String getErrorsCount() {
        return errorsCount;
    }

    /**
     * Treats score as a fraction with either decimal separator: "0,85" becomes 0.85 and rounds to
     * 85. A null or unparsable score gives 0.
     */
    public int getScorePercent() {
        try {
            return Math.round(100 * Float.parseFloat(score.replace(',', '.')));
        } catch (Exception e) {
            new NorretixException(e);
            return 0;
        }
    }

    public String getMistakeCount() {
        return mistakeCount;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Subtracts one from a numeric page number, so "3" gives "2" and "0" gives "-1"; a non-numeric
     * or null number gives "0".
     */
    public String getPreviousNumber() {
        String result = "0";
        try {
            result = String.valueOf(Integer.parseInt(number) - 1);
        } catch (Exception e) {
            new NorretixException(e);
        }
        return result;
    }

    public String getScore() {
        return score;
    }

    public String getTime() {
        return time;
    }
}

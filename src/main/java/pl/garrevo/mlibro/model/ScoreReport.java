/*
 * Holds a lesson's overall score figures and per-page results as strings and serializes them as an
 * XML document. The root element's name comes from tag and its attributes from the fields,
 * followed by one page element per PageResult. Pages start as an empty list, and setPages replaces
 * the whole list.
 */
package pl.garrevo.mlibro.model;

import java.util.ArrayList;

import norretix.exception.NorretixException;
import app.util.DateUtils;
import norretix.util.XmlUtils;

public class ScoreReport implements Listable {

    private String id;
    private String score;
    private String errorsCount;
    private String checksCount;
    private String mistakeCount;
    private String version;
    private String time;
    private ArrayList<PageResult> pages;
    /**
     * Element name of the XML root; it is inserted unescaped.
     */
    private String tag;

    public ScoreReport(String id, String score, String errorsCount, String checksCount, String mistakeCount, String version, String time, String tag) {
        this.id = id;
        this.score = score;
        this.errorsCount = errorsCount;
        this.checksCount = checksCount;
        this.mistakeCount = mistakeCount;
        this.version = version;
        this.time = time;
        this.tag = tag;
        this.pages = new ArrayList<>();
    }

    /**
     * Builds the document by string concatenation. Only page names pass through XmlUtils.escape;
     * all other values are inserted as given, and a null appears as the text null. modified-date
     * is the time of the call, so two calls give different output.
     */
    public String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
        // Example: tag lesson and id 7 start the root as <lesson id="7" score=..., with the
        // attributes in this fixed order.
        xml.append("<"+ tag +" id=\"").append(id);
        xml.append("\" score=\"").append(score);
        xml.append("\" errors-count=\"").append(errorsCount);
        xml.append("\" checks-count=\"").append(checksCount);
        xml.append("\" mistake-count=\"").append(mistakeCount);
        xml.append("\" modified-date=\"").append(DateUtils.nowIsoString());
        xml.append("\" version=\"").append(version);
        xml.append("\" time=\"").append(time);
        xml.append("\">");
        for (PageResult pr : pages) {
            xml.append("<page");
            xml.append(" number=\"").append(pr.getNumber());
            xml.append("\" name=\"").append(XmlUtils.escape(pr.getName()));
            xml.append("\" score=\"").append(pr.getScore());
            xml.append("\" errors-count=\"").append(pr.getErrorsCount());
            xml.append("\" checks-count=\"").append(pr.getChecksCount());
            xml.append("\" mistake-count=\"").append(pr.getMistakeCount());
            xml.append("\" time=\"").append(pr.getTime());
            xml.append("\" />");
        }
        xml.append("</"+ tag +">");
        return xml.toString();
    }

    public String getChecksCount() {
        return checksCount;
    }

    public String asXml() {
        return toXml();
    }

    public String getErrorsCount() {
        return errorsCount;
    }

    public String getId() {
        return id;
    }

    /**
     * Same rule as PageResult: "0.5" or "0,5" gives 50, and a null or unparsable score gives 0.
     */
    public int getScorePercent() {
        try {
            return Math.round(100 * Float.parseFloat(score.replace(',', '.')));
        } catch (Exception e) {
            new NorretixException(e);
            return 0;
        }
    }

    /**
     * Truncates toward zero, so "12.9" gives 12. Unlike the score, it accepts no comma and has no
     * fallback, so a null or non-numeric time throws.
     */
    public long getTimeSeconds() {
        return (long)Float.parseFloat(time);
    }

    public String getMistakeCount() {
        return mistakeCount;
    }

    public String getScoreText() {
        return score;
    }

    public ArrayList<PageResult> getPages() {
        return pages;
    }

    public String getPercentText() {
        return getScorePercent() + "%";
    }

    public String getVersion() {
        return version;
    }

    public void setChecksCount(String checksCount) {
        this.checksCount = checksCount;
    }

    public void setErrorsCount(String errorsCount) {
        this.errorsCount = errorsCount;
    }

    public void setMistakeCount(String mistakeCount) {
        this.mistakeCount = mistakeCount;
    }

    public void setScoreText(String scoreText) {
        this.score = scoreText;
    }

    public void setPages(ArrayList<PageResult> pages) {
        this.pages = pages;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

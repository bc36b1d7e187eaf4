/*
 * Parses one score result, with per-page details, from XML whose record element name is chosen by
 * the caller. parse finds the first element named tagName, and parseResult reads its totals into a
 * ScoreReport. parsePages then reads every nested page element into a PageResult attached through
 * setPages. The tag name is also stored on the report, so one class serves several record kinds.
 * Missing or "none" times become "0" at both levels, and any exception makes parse return null.
 */
package pl.garrevo.mlibro.xml;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import norretix.exception.NorretixException;
import pl.garrevo.mlibro.model.PageResult;
import pl.garrevo.mlibro.model.ScoreReport;

public class ResultXmlParser {
    /**
     * Set once in the constructor. It is used both to find the record element and as the last
     * ScoreReport argument.
     */
    private String tagName;

    public ResultXmlParser(String tagName) {
        this.tagName = tagName;
    }

    /**
     * One PageResult per page element, in document order; missing attributes become empty strings.
     */
    private ArrayList<PageResult> parsePages(NodeList nodeList) {
        ArrayList<PageResult> pages = new ArrayList<PageResult>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Element pageE = (Element)nodeList.item(i);
            // The page's number attribute is what becomes the PageResult id.
            String id = pageE.getAttribute("number");
            String name = pageE.getAttribute("name");
            String score = pageE.getAttribute("score");
            String errorsCount = pageE.getAttribute("errors-count");
            String checksCount = pageE.getAttribute("checks-count");
            String mistakeCount = pageE.getAttribute("mistake-count");
            String time = pageE.getAttribute("time");

            // a missing or "none" time counts as zero
            if (time.isEmpty() || time.equalsIgnoreCase("none")) time = "0";

            PageResult page = new PageResult(id, name, score, errorsCount, checksCount, mistakeCount, time);
            pages.add(page);
        }
        return pages;
    }

    private ScoreReport parseResult(NodeList nodeList) {
        // Only the first matching element is read. If the document has none, item(0) is null and
        // the next line throws, so parse returns null.
        Element resultE = (Element)nodeList.item(0);
        String id = resultE.getAttribute("id");
        String score = resultE.getAttribute("score");
        String errorsCount = resultE.getAttribute("errors-count");
        String checksCount = resultE.getAttribute("checks-count");
        String mistakeCount = resultE.getAttribute("mistake-count");
        String version = resultE.getAttribute("version");
        String time = resultE.getAttribute("time");

        // equalsIgnoreCase also matches "NONE" or "None", and an empty string means the attribute
        // was missing. For example, time="None" is stored as "0", while time="12" stays "12".
        if (time.isEmpty() || time.equalsIgnoreCase("none")) time = "0";

        ScoreReport result = new ScoreReport(id, score, errorsCount, checksCount,
                mistakeCount, version, time, tagName);

        // The search covers all descendants, so page elements at any depth below the result are
        // included; with none, the list is empty.
        NodeList pageList = resultE.getElementsByTagName("page");
        ArrayList<PageResult> pages = parsePages(pageList);
        result.setPages(pages);

        return result;
    }

    public ScoreReport parse(InputStream inputStream) {
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            try {
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // not every parser supports these features
            }
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document = builder.parse(inputStream);

            // The first element carrying the configured name anywhere in the document is the
            // record.
            NodeList resultNodes = document.getElementsByTagName(tagName);
            ScoreReport result = parseResult(resultNodes);

            return result;
        } catch (Exception exception) {
            new NorretixException(exception);
            return null;
        }
    }
}

/*
 * Turns an XML score listing into a ResourceList of ScoreReport objects, one per lesson element,
 * and can also load a file as a plain DOM Document. parseLesson parses the stream and gathers
 * every lesson element. parseLessons takes each element's id, and parseScore reads the four
 * counters from the first score element nested inside it. Any exception, including a lesson
 * without a score child, is caught by the public methods, which return null instead of a partial
 * list.
 */
package pl.garrevo.mlibro.xml;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import norretix.exception.NorretixException;
import pl.garrevo.mlibro.model.ResourceList;
import pl.garrevo.mlibro.model.ScoreReport;

public class LessonXmlParser {

    /**
     * Keeps document order; with no lesson elements the result is an empty list.
     */
    private ArrayList<ScoreReport> parseLessons(NodeList nodeList) {
        ArrayList<ScoreReport> lessonList = new ArrayList<ScoreReport>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Element lessonE = (Element)nodeList.item(i);
            String id = lessonE.getAttribute("id");
            // Slots hold score, errors-count, checks-count and mistake-count, in that order.
            String[] score = parseScore(lessonE);

            String scoreValue = score[0];
            String errorsCount = score[1];
            String checksCount = score[2];
            String mistakeCount = score[3];

            // Version and tag are null and time is "0", in the positions where ResultXmlParser
            // passes version, time and tag name to the same constructor.
            ScoreReport lesson = new ScoreReport(id, scoreValue, errorsCount, checksCount,
                    mistakeCount, null, "0", null);
            lessonList.add(lesson);
        }
        return lessonList;
    }

    /**
     * Any descendant score element counts, but only the first is read. If there is none, item(0)
     * is null and getAttribute throws, so parseLesson returns null. Attributes that are absent
     * come back as empty strings.
     */
    private String[] parseScore(Element parent) {
        NodeList scoreList = parent.getElementsByTagName("score");
        Element scoreE = (Element)scoreList.item(0);

        String score = scoreE.getAttribute("score");
        String errorsCount = scoreE.getAttribute("errors-count");
        String checksCount = scoreE.getAttribute("checks-count");
        String mistakeCount = scoreE.getAttribute("mistake-count");

        String[] scoreList_ = new String[4];
        scoreList_[0] = score;
        scoreList_[1] = errorsCount;
        scoreList_[2] = checksCount;
        scoreList_[3] = mistakeCount;

        return scoreList_;
    }

    /**
     * Gives null for an unreadable file or invalid XML, so the result must be checked before use.
     */
    public Document loadDocument(File file) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // With external entities off, the parser does not load or inline outside resources
                // referenced by a DOCTYPE.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // not every parser supports these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(file);
        }
        catch (Exception exception) {
            new NorretixException(exception);
            return null;
        }
    }

    public ResourceList parseLesson(InputStream inputStream) {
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

            // Lesson elements are matched at any depth in the document.
            NodeList lessonNodes = document.getElementsByTagName("lesson");
            ArrayList<ScoreReport> lessonList = parseLessons(lessonNodes);

            return new ResourceList(lessonList);
        } catch (Exception exception) {
            new NorretixException(exception);
            return null;
        }
    }
}

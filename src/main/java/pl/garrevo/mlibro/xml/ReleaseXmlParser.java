/*
 * Converts each release element of an XML stream into a TitledItem holding version and date, and
 * wraps the items in a ResultList. parse returns null on any parse error.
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
import pl.garrevo.mlibro.model.ResultList;
import pl.garrevo.mlibro.model.TitledItem;

public class ReleaseXmlParser {

    /**
     * Items keep document order; a document with no release elements gives a ResultList built from
     * an empty list.
     */
    private ResultList parseReleases(NodeList nodeList) {
        ArrayList<TitledItem> list = new ArrayList<TitledItem>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Element resultE = (Element)nodeList.item(i);
            String date = resultE.getAttribute("date");
            String version = resultE.getAttribute("version");

            // The constructor takes version first, then date, as in LatestXmlParser; a missing
            // attribute becomes an empty string.
            TitledItem item = new TitledItem(version, date);
            list.add(item);
        }

        ResultList result = new ResultList(list);
        return result;
    }

    /**
     * External entities are disabled before parsing, and any exception, including a stream read
     * error, yields null.
     */
    public ResultList parse(InputStream inputStream) {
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

            // Release elements are collected at any depth below the root.
            NodeList nodes = document.getElementsByTagName("release");
            ResultList result = parseReleases(nodes);

            return result;
        } catch (Exception exception) {
            new NorretixException(exception);
            return null;
        }
    }
}

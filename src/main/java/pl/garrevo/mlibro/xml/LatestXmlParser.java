/*
 * Reads the date and version of the first latest element in an XML stream into a TitledItem,
 * returning null if parsing fails or no such element exists.
 */
package pl.garrevo.mlibro.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import norretix.exception.NorretixException;
import pl.garrevo.mlibro.model.TitledItem;

public class LatestXmlParser {

    /**
     * Only item(0) is read, so any further latest elements are ignored. With none, item(0) is null
     * and the dereference throws, which parse catches.
     */
    private TitledItem parseLatest(NodeList nodeList) {
        Element resultE = (Element)nodeList.item(0);
        String date = resultE.getAttribute("date");
        String version = resultE.getAttribute("version");

        // Version goes first and date second, the same order ReleaseXmlParser uses.
        TitledItem item = new TitledItem(version, date);
        return item;
    }

    public TitledItem parse(InputStream inputStream) {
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

            // The search ignores depth, so the first latest element anywhere in the document is
            // the one used.
            NodeList nodes = document.getElementsByTagName("latest");
            TitledItem item = parseLatest(nodes);

            return item;
        } catch (Exception exception) {
            new NorretixException(exception);
            return null;
        }
    }
}

/*
 * Extracts one saved state record from XML. The first element named by tagName supplies id and
 * modified-date, and the first state element inside it supplies version and its text content as
 * data. These values form a StateXmlItem tagged with tagName. Any failure, including a missing
 * element, makes parse return null.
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
import pl.garrevo.mlibro.model.StateXmlItem;

public class StateXmlParser {
    /**
     * Names the record element to look for and is passed on as the item's tag.
     */
    private String tagName;

    public StateXmlParser(String tagName) {
        this.tagName = tagName;
    }

    /**
     * Reads only item(0), so extra records are ignored. An empty list throws on the next line,
     * which parse turns into null.
     */
    private StateXmlItem parseState(NodeList nodeList) {
        Element stateE = (Element)nodeList.item(0);
        String id = stateE.getAttribute("id");
        // A missing modified-date attribute comes through as an empty string.
        String modifiedDate = stateE.getAttribute("modified-date");
        String[] state = parseStateFields(stateE);

        String version = state[0];
        String data = state[1];

        StateXmlItem stateItem = new StateXmlItem(id, modifiedDate, version, data, tagName);
        return stateItem;
    }

    /**
     * Element.getElementsByTagName searches descendants only, so the record element itself is
     * never matched, even when tagName is "state". A record without a nested state element throws
     * here, and parse returns null.
     */
    private String[] parseStateFields(Element parent) {
        NodeList stateList = parent.getElementsByTagName("state");
        Element stateE = (Element)stateList.item(0);

        String version = stateE.getAttribute("version");
        // getTextContent joins the text of all descendant nodes, so any markup inside the state
        // element is flattened into plain text.
        String data = stateE.getTextContent();

        String[] state = new String[2];
        state[0] = version;
        state[1] = data;

        return state;
    }

    public StateXmlItem parse(InputStream inputStream) {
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

            // The record element is matched at any depth, and the first one in document order
            // wins.
            NodeList stateNodes = document.getElementsByTagName(tagName);
            StateXmlItem state = parseState(stateNodes);

            return state;
        } catch (Exception exception) {
            new NorretixException(exception);
            return null;
        }
    }
}

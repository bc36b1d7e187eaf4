/*
 * Reads a list of server instances from XML into a LanguageCatalog. parse builds the DOM and
 * collects every instance element. parseInstances maps each element's attributes onto a Source,
 * and any error makes parse return null.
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
import pl.garrevo.mlibro.model.LanguageCatalog;
import pl.garrevo.mlibro.model.Source;

public class InstanceXmlParser {

    /**
     * Each instance element becomes one Source, in document order; absent attributes come through
     * as empty strings.
     */
    private ArrayList<Source> parseInstances(NodeList nodeList) {
        ArrayList<Source> instances = new ArrayList<Source>();
        for (int index = 0; index < nodeList.getLength(); index++) {
            Element element = (Element)nodeList.item(index);

            String name = element.getAttribute("name");
            // The address attribute is what the Source receives as its url.
            String url = element.getAttribute("address");
            String api = element.getAttribute("api");
            String language = element.getAttribute("language");
            String graphics = element.getAttribute("graphics");

            Source instance = new Source(name, url, api);
            instance.setLanguageCode(language);
            // The graphics attribute is stored as the Source's label.
            instance.setLabel(graphics);

            instances.add(instance);
        }
        return instances;
    }

    /**
     * External entities are disabled before parsing. XML with no instance elements gives a catalog
     * built from an empty list, while malformed input or a stream error gives null.
     */
    public LanguageCatalog parse(InputStream inputStream) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // not every parser supports these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);

            NodeList listNodes = document.getElementsByTagName("instance");
            ArrayList<Source> instanceArrayList = parseInstances(listNodes);

            return new LanguageCatalog(instanceArrayList);
        } catch (Exception exception) {
            new NorretixException(exception);
            return null;
        }
    }
}

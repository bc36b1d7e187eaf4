package norretix.util;

import norretix.exception.NorretixException;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlUtils {

	/**
	 * Escapes the five XML special characters, so the text can stand in an attribute value.
	 */
	public static String escape(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * First element named tag whose "id" attribute equals id; null when there is none or the
	 * document is null.
	 */
	public static Element findElement(Document doc, String tag, String id) {
		if (doc == null) return null;
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			if (element.getAttribute("id").equals(id)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Writes the document to the file as UTF-8, replacing its content; returns false on failure.
	 */
	public static boolean saveDocument(Document doc, File file) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		} catch (Exception e) {
			new NorretixException(e);
			return false;
		}
	}
}

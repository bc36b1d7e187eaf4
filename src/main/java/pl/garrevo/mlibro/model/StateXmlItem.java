/*
 * Wraps a saved state string in an XML document whose root element is named by tag and carries the
 * id, the version and the current time.
 */
package pl.garrevo.mlibro.model;

import app.util.DateUtils;

public class StateXmlItem implements Listable {

    private String state;
    private String version;
    private String id;
    private String tag;

    /**
     * The modified date argument is never read.
     */
    public StateXmlItem(String id, String modifiedDate, String version, String state, String tag) {
        this.id = id;
        this.version = version;
        this.state = state;
        this.tag = tag;
    }

    public String toXml() {

        String header = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
        // modified-date is taken at each call, not from the constructor; the version appears on
        // both the root and the state element.
        String stateTag = "<"+ tag +" id=\""+id+"\" version=\""+ version +"\" modified-date=\""+ DateUtils.nowIsoString() +"\">";
        // The state text goes inside a CDATA section, so its markup is not escaped.
        String node = "<state version=\""+ version +"\">" +"<![CDATA[" + state + "]]>" +"</state>";
        String footer = "</"+ tag +">";

        StringBuilder xml = new StringBuilder();
        xml.append(header);
        xml.append(stateTag);
        xml.append(node);
        xml.append(footer);

        return xml.toString();
    }

    public String asXml() {
        return toXml();
    }

    public String getState() {
        return state;
    }

    public String getVersion() {
        return version;
    }

    public void setState(String state) {
        this.state = state;
    }
}

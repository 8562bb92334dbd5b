// Stand-in for the PDM server (test/development only): XML helpers of the stand-in.
package stub.pdmserver;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/** Small DOM helpers: parse, compact serialisation, child lookup by name. */
final class Xml {
    private Xml() {
    }

    /** Parses bytes (no DOCTYPE allowed) and drops whitespace-only text, so output stays compact. */
    static Document parse(byte[] bytes) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setIgnoringComments(true);
        DocumentBuilder builder = f.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // errors end in the exception, not on stderr
        Document doc = builder.parse(new ByteArrayInputStream(bytes));
        trim(doc.getDocumentElement());
        return doc;
    }

    private static void trim(Node n) {
        for (Node c = n.getFirstChild(); c != null;) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().isBlank() && n.getChildNodes().getLength() > 1
                    || c.getNodeType() == Node.COMMENT_NODE) {
                n.removeChild(c);
            } else {
                trim(c);
            }
            c = next;
        }
    }

    /** Compact XML of a node and its subtree, without declaration. */
    static String str(Node n) {
        StringBuilder sb = new StringBuilder();
        write(n, sb);
        return sb.toString();
    }

    private static void write(Node n, StringBuilder sb) {
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            sb.append(esc(n.getNodeValue()));
        } else if (n.getNodeType() == Node.ELEMENT_NODE) {
            sb.append('<').append(n.getNodeName());
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(esc(attrs.item(i).getNodeValue())).append('"');
            }
            if (!n.hasChildNodes()) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                write(c, sb);
            }
            sb.append("</").append(n.getNodeName()).append('>');
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Element text name=value, e.g. tag("id", "7") gives {@code <id>7</id>}. */
    static String tag(String name, Object value) {
        String v = value == null ? "" : esc(value.toString());
        return v.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + v + "</" + name + ">";
    }

    /** Direct child elements named name (all children if name is null). */
    static List<Element> kids(Node parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && (name == null || c.getNodeName().equals(name))) {
                list.add((Element) c);
            }
        }
        return list;
    }

    /** Element at a slash path of child names below parent, or null; e.g. at(data, "portable/id"). */
    static Element at(Node parent, String path) {
        Node n = parent;
        for (String step : path.split("/")) {
            List<Element> k = kids(n, step);
            if (k.isEmpty()) {
                return null;
            }
            n = k.get(0);
        }
        return (Element) n;
    }

    /** Text at a path, "" when absent. */
    static String t(Node parent, String path) {
        Element e = at(parent, path);
        return e == null ? "" : e.getTextContent();
    }

    /** All descendant elements named name. */
    static List<Element> all(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        org.w3c.dom.NodeList nodes = parent == null ? null : parent.getElementsByTagName(name);
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /** Texts of all descendant elements named name. */
    static List<String> texts(Element parent, String name) {
        List<String> list = new ArrayList<>();
        for (Element e : all(parent, name)) {
            list.add(e.getTextContent());
        }
        return list;
    }

    /** Sets the text of the direct child name, adding the child at the end when missing. */
    static void set(Element e, String name, String value) {
        Element c = at(e, name);
        if (c == null) {
            c = e.getOwnerDocument().createElement(name);
            e.appendChild(c);
        }
        c.setTextContent(value);
    }
}

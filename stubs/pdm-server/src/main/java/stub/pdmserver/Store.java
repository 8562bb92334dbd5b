// Stand-in for the PDM server (test/development only): the in-memory data of the stand-in.
package stub.pdmserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What the stand-in holds: lists of items kept as XML elements in the shape the list answers carry,
 * name/value sets (parameters, certificates, contacts) and file bytes. Loaded from a seed file that
 * uses the same shapes: {@code <seed><devices><p>..</p></devices><values key="vsim/1">
 * <parameter>..</parameter></values><file key="definitions/DT/1.0">..</file></seed>}.
 */
final class Store {

    /** One kind of item with its list answer: activity ids, wrapper, key fields, push operations. */
    static final class Coll {
        final String name;
        final String wrap;
        final String head;
        final String[] key;
        final int[] subs;
        String newOp = "new";
        String editOp = "edit";
        final List<Element> items = new ArrayList<>();

        /** wrap: element around the items (null: none); head: fixed elements before it; key: child names ("" = own text). */
        Coll(String name, String wrap, String head, int[] subs, String... key) {
            this.name = name;
            this.wrap = wrap;
            this.head = head;
            this.subs = subs;
            this.key = key;
        }

        /** The inside of {@code <data>} of a list answer holding the given items. */
        String xml(List<Element> list) {
            StringBuilder sb = new StringBuilder();
            for (Element e : list) {
                sb.append(Xml.str(e));
            }
            if (wrap == null) {
                return head + sb;
            }
            return head + (sb.length() == 0 ? "<" + wrap + "/>" : "<" + wrap + ">" + sb + "</" + wrap + ">");
        }

        String keyOf(Element e) {
            StringBuilder sb = new StringBuilder();
            for (String k : key) {
                sb.append(k.isEmpty() ? e.getTextContent() : Xml.t(e, k)).append('\u0000');
            }
            return sb.toString();
        }

        /** The item whose key fields hold the given values, or null. */
        Element find(String... values) {
            return byKey(String.join("\u0000", values) + '\u0000');
        }

        /** The item with the same key as e, or null. */
        Element same(Element e) {
            return byKey(keyOf(e));
        }

        private Element byKey(String wanted) {
            for (Element e : items) {
                if (keyOf(e).equals(wanted)) {
                    return e;
                }
            }
            return null;
        }
    }

    final Document doc;
    final Map<String, Coll> colls = new LinkedHashMap<>();
    final Map<String, LinkedHashMap<String, String>> values = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    Store() throws Exception {
        doc = Xml.parse("<store/>".getBytes(StandardCharsets.UTF_8));
    }

    Coll coll(String name, String wrap, String head, int[] subs, String... key) {
        Coll c = new Coll(name, wrap, head, subs, key);
        colls.put(name, c);
        return c;
    }

    void load(InputStream in) throws Exception {
        Element root = Xml.parse(in.readAllBytes()).getDocumentElement();
        for (Element e : Xml.kids(root, null)) {
            Coll c = colls.get(e.getNodeName());
            if (c != null) {
                for (Element item : Xml.kids(e, null)) {
                    c.items.add(own(item));
                }
            } else if (e.getNodeName().equals("values")) {
                values.put(e.getAttribute("key"), pairs(e, "parameter"));
            } else if (e.getNodeName().equals("file")) {
                List<Element> content = Xml.kids(e, null);
                String text = content.isEmpty() ? e.getTextContent() : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + Xml.str(content.get(0));
                files.put(e.getAttribute("key"), text.getBytes(StandardCharsets.UTF_8));
            } else {
                throw new IllegalArgumentException("Unknown seed element: " + e.getNodeName());
            }
        }
    }

    /** A copy of an element (from a request or the seed) owned by the store. */
    Element own(Element e) {
        return (Element) doc.importNode(e, true);
    }

    /** New store element with children name1, value1, name2, value2, ... */
    Element make(String name, Object... pairs) {
        Element e = doc.createElement(name);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Xml.set(e, (String) pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1].toString());
        }
        return e;
    }

    /** symbolic_name to value of the given items below parent, e.g. parameter elements. */
    static LinkedHashMap<String, String> pairs(Element parent, String item) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Element p : Xml.all(parent, item)) {
            map.put(Xml.t(p, "symbolic_name"), Xml.t(p, "value"));
        }
        return map;
    }

    /** A name/value set, created empty when missing. */
    LinkedHashMap<String, String> values(String key) {
        return values.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    /** {@code <wrap><item><symbolic_name>n</symbolic_name><value>v</value></item>...</wrap>}. */
    static String pairsXml(Map<String, String> map, String wrap, String item) {
        StringBuilder sb = new StringBuilder("<" + wrap + ">");
        map.forEach((n, v) -> sb.append('<').append(item).append('>').append(Xml.tag("symbolic_name", n))
                .append(Xml.tag("value", v)).append("</").append(item).append('>'));
        return sb.append("</").append(wrap).append('>').toString();
    }

    /** One more than the highest number in the field over a collection's items (1 if none). */
    long nextId(Coll c, String field) {
        long max = 0;
        for (Element e : c.items) {
            try {
                max = Math.max(max, Long.parseLong(Xml.t(e, field)));
            } catch (NumberFormatException ex) {
                // not a number: does not count
            }
        }
        return max + 1;
    }
}

/*
 * Stand-in for the outside script engine (loading its configuration): not the engine. It reads
 * the Config/Runtime XML it is given and reports the data source names and Esproc settings in it.
 */
package com.quatafen.app.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigUtil {
    private static final Logger log = Logger.getLogger(ConfigUtil.class.getName());

    /**
     * Reads the configuration, failing on a document that is not one; when apply is true the
     * stand-in reports it as the runtime settings it runs with.
     */
    public static void load(InputStream in, boolean apply) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        Element root = document.getDocumentElement();
        Element runtime = child(root, "Runtime");
        if (!"Config".equals(root.getTagName()) || runtime == null) {
            throw new IllegalArgumentException("not a Config/Runtime document: <" + root.getTagName() + ">");
        }
        List<String> names = new ArrayList<>();
        Element dbList = child(runtime, "DBList");
        NodeList dbs = dbList == null ? null : dbList.getElementsByTagName("DB");
        for (int i = 0; dbs != null && i < dbs.getLength(); i++) {
            String name = ((Element) dbs.item(i)).getAttribute("name");
            if (name.isEmpty()) {
                throw new IllegalArgumentException("a DB without a name");
            }
            names.add(name);
        }
        Map<String, String> settings = new LinkedHashMap<>();
        Element esprocNode = child(runtime, "Esproc");
        for (Node n = esprocNode == null ? null : esprocNode.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                settings.put(n.getNodeName(), text((Element) n));
            }
        }
        if (apply) {
            log.info("engine: configuration loaded, data sources " + names + ", Esproc " + settings);
        }
    }

    /** An element's text, or its child elements' texts joined by commas. */
    private static String text(Element element) {
        List<String> texts = new ArrayList<>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                texts.add(children.item(i).getTextContent().trim());
            }
        }
        return texts.isEmpty() ? element.getTextContent().trim() : String.join(",", texts);
    }

    private static Element child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }
}

/*
 * Static helpers that read values out of a W3C DOM tree: lookups of elements by tag name across
 * the whole document, lookups among a node's direct child elements, trimmed text, and attribute
 * reads with int parsing and list filtering. Each method that takes a node treats a null node as
 * absent and returns null, 0, an empty list or false. A null from getFirstMatchingChildNode can
 * therefore be passed straight into the other node helpers without a check in between.
 */
package com.calrolin.ghostover;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlUtils {

    // True when an element with this name stands anywhere in the document
    static boolean nodeExists(Document document, String name) {
        return document.getElementsByTagName(name).getLength() > 0;
    }

    // The text of every element with this name, anywhere in the document
    static List<String> getStringDataAsList(Document document, String name) {
        List<String> values = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(getNodeValue(nodes.item(i)));
        }
        return values;
    }

    /**
     * Returns the first direct child element with this name in document order, or null when none
     * matches or the node itself is null.
     */
    static Node getFirstMatchingChildNode(Node node, String name) {
        List<Node> children = getMatchingChildNodes(node, name);
        return children.isEmpty() ? null : children.get(0);
    }

    // The direct child elements with this name; none for an absent node
    static List<Node> getMatchingChildNodes(Node node, String name) {
        List<Node> children = new ArrayList<>();
        if (node == null) {
            return children;
        }
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            // getChildNodes also yields text, comment and CDATA nodes, so the type check keeps
            // whitespace between tags from ever matching; getNodeName is the qualified name, so
            // "a:Ad" does not equal "Ad".
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                children.add(child);
            }
        }
        return children;
    }

    // The trimmed text of a node, CDATA included
    static String getNodeValue(Node node) {
        if (node == null || node.getTextContent() == null) {
            return null;
        }
        // getTextContent joins the text of all descendants, so "\n  5.0 \n" comes back as "5.0".
        return node.getTextContent().trim();
    }

    /**
     * Gives the raw, untrimmed value; a node that is not an element has no attribute map and gets
     * null.
     */
    static String getAttributeValue(Node node, String name) {
        if (node == null || node.getAttributes() == null) {
            return null;
        }
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /**
     * A missing attribute and an explicit "0" both give 0; " 42 " gives 42, while "4.5" or a
     * number beyond int range throws NumberFormatException and gives 0.
     */
    static int getAttributeValueAsInt(Node node, String name) {
        String value = getAttributeValue(node, name);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The match is exact and case-sensitive on the untrimmed value, and a missing attribute never
     * matches, even if values holds null.
     */
    static boolean nodeMatchesAttributeFilter(Node node, String name, List<String> values) {
        String value = getAttributeValue(node, name);
        return value != null && values.contains(value);
    }
}

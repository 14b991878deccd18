/*
 * Wraps one DOM element for reading its tag, its attributes and its direct child elements.
 * getDocumentRoot parses a file and wraps its root; every child lookup wraps its children in new
 * helpers, so one tree can be walked downward.
 */
package net.lorrerel.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Read access to one element of an XML document.
 */
public final class XMLHelper {

    private final Element element;

    private XMLHelper(Element element) {
        this.element = element;
    }

    /**
     * @return The root element of the XML file.
     * @throws Exception If the file cannot be read or parsed.
     */
    public static XMLHelper getDocumentRoot(File file) throws Exception {
        // Uses the default builder factory; parsing errors such as SAXException and IOException
        // pass straight to the caller.
        return new XMLHelper(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getDocumentElement());
    }

    public String getTagName() {
        return element.getTagName();
    }

    public boolean hasAttribute(String name) {
        return element.hasAttribute(name);
    }

    public String getAttribute(String name) throws AttributeMissingException {
        // Checked with hasAttribute first so that an absent attribute throws instead of returning
        // the DOM's default value.
        if (!element.hasAttribute(name)) {
            throw new AttributeMissingException("<" + getTagName() + "> has no attribute " + name);
        }
        return element.getAttribute(name);
    }

    /**
     * @return The child elements, in document order.
     */
    public XMLHelper[] getChildren() {
        return getChildrenByTagName(null);
    }

    /**
     * @return The child elements of that name, in document order.
     */
    public XMLHelper[] getChildrenByTagName(String tagName) {
        List<XMLHelper> children = new ArrayList<XMLHelper>();
        // Walks direct children only; text, comment and other non-element nodes are skipped.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            // A null tag name matches every element, which is how getChildren gets all children.
            if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
                children.add(new XMLHelper((Element) node));
            }
        }
        // Gives an empty array, never null, when nothing matches.
        return children.toArray(new XMLHelper[children.size()]);
    }

    public boolean hasChild(String tagName) {
        // Builds the full list of matches just to test that it is not empty.
        return getChildrenByTagName(tagName).length > 0;
    }

    /**
     * @return The first child element of that name, or null.
     */
    public XMLHelper getChildByTagName(String tagName) {
        XMLHelper[] children = getChildrenByTagName(tagName);
        // Only the first match in document order is returned; later ones with the same name are
        // ignored.
        return children.length > 0 ? children[0] : null;
    }
}

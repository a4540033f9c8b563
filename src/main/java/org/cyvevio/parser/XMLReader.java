package org.cyvevio.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cyvevio.inface.IXMLReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * IXMLReader over an XML file (DOM). The reader made by the public constructor stands for the
 * root element once explored; child readers share the file and stand for one element each.
 */
public class XMLReader implements IXMLReader {

    private final String filePath;
    private Element element;

    public XMLReader(String filePath) {
        this.filePath = filePath;
    }

    private XMLReader(String filePath, Element element) {
        this.filePath = filePath;
        this.element = element;
    }

    /**
     * Parses the file; a child reader is already parsed and does nothing here.
     */
    @Override
    public void explore() throws Exception {
        if (element != null) {
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new File(filePath));
        element = document.getDocumentElement();
    }

    @Override
    public IXMLReader[] getChildren(String childId) {
        List<IXMLReader> result = new ArrayList<IXMLReader>();
        for (Element child : childElements(childId)) {
            result.add(new XMLReader(filePath, child));
        }
        return result.toArray(new IXMLReader[result.size()]);
    }

    @Override
    public String getAttribute(String attrKey) {
        if (!element.hasAttribute(attrKey)) {
            return null;
        }
        return element.getAttribute(attrKey);
    }

    /**
     * Text of the first child element with that name, trimmed; null when there is none.
     */
    @Override
    public String getValue(String childId) {
        List<Element> children = childElements(childId);
        return children.isEmpty() ? null : children.get(0).getTextContent().trim();
    }

    /**
     * Namespace URI of the document's root element, or its tag name when it has none.
     */
    @Override
    public String getNamespaceIdentifier() {
        Element root = element.getOwnerDocument().getDocumentElement();
        if (root.getNamespaceURI() != null) {
            return root.getNamespaceURI();
        }
        return root.getTagName();
    }

    /**
     * A relative path is resolved against the folder of the file; an absolute one is returned
     * as it is.
     */
    @Override
    public String resolvePath(String relative) {
        File file = new File(relative);
        if (file.isAbsolute()) {
            return file.getPath();
        }
        return new File(new File(filePath).getAbsoluteFile().getParentFile(), relative).getPath();
    }

    /**
     * Direct child elements with the given tag name (local name when namespaced), in document
     * order.
     */
    private List<Element> childElements(String childId) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String tagName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
            if (node.getNodeType() == Node.ELEMENT_NODE && childId.equals(tagName)) {
                result.add((Element) node);
            }
        }
        return result;
    }
}

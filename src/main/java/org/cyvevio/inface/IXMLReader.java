/*
 * Reads a configuration tree: child readers by id, attributes and child values as strings, a
 * namespace identifier, and resolution of relative paths.
 */
package org.cyvevio.inface;

public interface IXMLReader {

    IXMLReader[] getChildren(String childId);

    String getAttribute(String attrKey);

    String getValue(String childId);

    String getNamespaceIdentifier();

    /**
     * Scan config file
     */
    void explore() throws Exception;

    String resolvePath(String relative);
}

/*
 * Attribute that exposes a String entity value through getEntity.
 */
package org.cyvevio.inface;

public interface IReferenceAttribute {
    String getEntity();
}

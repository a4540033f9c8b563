/*
 * Serializable entity with a Long id; unlike IIntData, its getter has no @Id.
 */
package org.cyvevio.inface;

import java.io.Serializable;

public interface ILongData extends Serializable {

    Long getId();

    void setId(Long id);

}

/*
 * Serializable entity with an Integer id whose getter carries the JPA @Id annotation.
 */
package org.cyvevio.inface;

import java.io.Serializable;

import javax.persistence.Id;

public interface IIntData extends Serializable {

    @Id
    Integer getId();

    void setId(Integer id);

}

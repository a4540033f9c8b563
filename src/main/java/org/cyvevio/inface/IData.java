/*
 * Serializable data object whose id type is the type parameter T.
 */
package org.cyvevio.inface;

import java.io.Serializable;

public interface IData<T> extends Serializable {

    T getId();

    void setId(T id);

}

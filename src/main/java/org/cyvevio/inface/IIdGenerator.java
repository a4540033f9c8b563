/*
 * Produces an id of type T for a given object.
 */
package org.cyvevio.inface;

public interface IIdGenerator<T> {

    T getId(Object el);

}

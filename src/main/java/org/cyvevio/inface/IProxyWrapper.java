/*
 * Wraps an object and returns a result of the same static type.
 */
package org.cyvevio.inface;

public interface IProxyWrapper {

    <T> T wrap(T object);
}

/*
 * Exports state as an Object array through flush and accepts such an array back through restore.
 */
package org.cyvevio.inface;

public interface IFlushable {

    Object[] flush();

    void restore(Object[] state);

}

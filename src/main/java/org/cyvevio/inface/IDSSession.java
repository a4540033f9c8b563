/*
 * Session that builds typed objects from an interface class and properties, attaches or detaches
 * objects, and flushes through an IDataManager.
 */
package org.cyvevio.inface;

public interface IDSSession {

    <T> T build(Class<?> interfaceCls, Object... properties);

    void attach(Object obj);

    void detach(Object obj);

    void flush();

    void setManager(IDataManager manager);

    String getName();
}

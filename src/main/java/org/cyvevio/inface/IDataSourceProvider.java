/*
 * Keyed provider of IDataSource items with a default and with put and remove.
 */
package org.cyvevio.inface;

public interface IDataSourceProvider extends IProvider<IDataSource> {

    IDataSource getDefault();

    void putSource(IDataSource ds);

    void removeSource(String key);

}

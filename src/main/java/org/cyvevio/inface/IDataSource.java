/*
 * Named connection source with URL, user, password and context id, a current flag, a copy method,
 * and access to its ISnipBuilder and IContextConnector, each of which may throw
 * DataSourceException.
 */
package org.cyvevio.inface;

import org.cyvevio.exception.DataSourceException;

public interface IDataSource {

    String getName();

    String getURL();

    String getUser();

    void setUser(String user);

    String getPassword();

    String getContextId();

    boolean isCurrent();

    IDataSource copy();

    void setPassword(String pwd);

    ISnipBuilder getBuilder() throws DataSourceException;

    IContextConnector getConnector() throws DataSourceException;
}

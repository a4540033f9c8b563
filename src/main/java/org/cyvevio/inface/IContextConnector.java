/*
 * Per-context access to JDBC: it hands out Connection objects, holds an IDataSource that can be
 * replaced, can be copied onto another IDataSource, and exposes a pooled data source and two
 * boolean flags.
 */
package org.cyvevio.inface;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

public interface IContextConnector {

    String getContextId();

    Connection getConnection() throws SQLException;

    boolean isSupportPagination();

    IDataSource getDataSource();

    void setDataSource(IDataSource data);

    IContextConnector copy(IDataSource ds) throws SQLException;

    void close();

    void setPassword(String password);

    ConnectionPoolDataSource getSource();

    boolean isCallParameterMetadata();
}

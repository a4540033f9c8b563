/*
 * Hands out JDBC connections for a context, taking them either from a pooled data source made by
 * the subclass or, when the subclass returns null, from a private pool source built on this
 * connector's getConnection. getConnection records each physical PooledConnection in openedList
 * and registers a listener, so that closing the logical connection, or an error on it, releases
 * and closes the physical one. close releases whatever is still recorded. The fallback pooled
 * connection hands out proxy connections whose close only notifies listeners, leaving the physical
 * connection to release.
 */
package org.cyvevio.impl;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import org.cyvevio.exception.CyveVioException;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IDataSource;

/**
 * Базовый коннектор контекста: соединения берутся из источника с пуллингом,
 * который создаёт наследник.
 */
public abstract class ContextConnector implements IContextConnector {

	/**
	 * Set by the constructor or setDataSource; setPassword writes straight through to it, so it
	 * must be non-null before that call.
	 */
	protected IDataSource dataSource;

	/**
	 * Физические соединения, открытые через getConnection и ещё не закрытые.
	 */
	private final List<PooledConnection> openedList = new ArrayList<PooledConnection>();

	public ContextConnector() {
	}

	public ContextConnector(IDataSource dataSource) throws SQLException {
		this.dataSource = dataSource;
	}

	/**
	 * Источник данных с пуллингом соединений для контекста.
	 * 
	 * @return источник или null, если контекст выдаёт соединения только через
	 *         getConnection
	 * @throws SQLException
	 */
	public abstract ConnectionPoolDataSource createPooledDataSource() throws SQLException;

	@Override
	public ConnectionPoolDataSource getSource() {
		try {
			// createPooledDataSource is called on every getSource call, so each call may yield a
			// new source; its SQLException is rethrown unchecked as CyveVioException.
			ConnectionPoolDataSource source = createPooledDataSource();
			// Without a pooled source the pool is fed by getConnection of the connector.
			if (source == null) {
				return new ConnectorPoolSource();
			}
			return source;
		} catch (SQLException e) {
			throw new CyveVioException(e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		// A new pooled source is created for every connection; a null source is an error here,
		// unlike in getSource.
		ConnectionPoolDataSource source = createPooledDataSource();
		if (source == null) {
			throw new SQLException("No pooled data source for context " + getContextId());
		}
		final PooledConnection pooled = source.getPooledConnection();
		// The connection is recorded before the listener is added, because release only closes
		// connections it can still remove from this list.
		synchronized (openedList) {
			openedList.add(pooled);
		}
		// Closing the handed out connection closes its physical connection too.
		pooled.addConnectionEventListener(new ConnectionEventListener() {
			@Override
			public void connectionClosed(ConnectionEvent event) {
				release(pooled);
			}

			@Override
			public void connectionErrorOccurred(ConnectionEvent event) {
				release(pooled);
			}
		});
		Connection connection = pooled.getConnection();
		// Auto-commit is turned off, so callers must commit or roll back themselves.
		connection.setAutoCommit(false);
		return connection;
	}

	private void release(PooledConnection pooled) {
		synchronized (openedList) {
			// remove returns false once the connection was already released, so a later close
			// event or close() call does not close the physical connection a second time.
			if (!openedList.remove(pooled)) {
				return;
			}
		}
		try {
			pooled.close();
		} catch (SQLException e) {
		}
	}

	@Override
	public boolean isSupportPagination() {
		return false;
	}

	@Override
	public boolean isCallParameterMetadata() {
		return false;
	}

	@Override
	public void setPassword(String password) {
		dataSource.setPassword(password);
	}

	@Override
	public void close() {
		// Copied under the lock and released outside it, since release takes the same lock and
		// removes entries; iterating openedList directly would fail with
		// ConcurrentModificationException.
		List<PooledConnection> list;
		synchronized (openedList) {
			list = new ArrayList<PooledConnection>(openedList);
		}
		for (PooledConnection pooled : list) {
			release(pooled);
		}
	}

	@Override
	public IDataSource getDataSource() {
		return dataSource;
	}

	@Override
	public void setDataSource(IDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Источник с пуллингом поверх getConnection коннектора (для контекстов без
	 * собственного источника).
	 */
	private class ConnectorPoolSource implements ConnectionPoolDataSource {

		/**
		 * Log writer and login timeout are only stored and returned; nothing here uses them to
		 * open connections.
		 */
		private PrintWriter logWriter;
		private int loginTimeout;

		@Override
		public PooledConnection getPooledConnection() throws SQLException {
			return new ConnectorPooledConnection(getConnection());
		}

		@Override
		public PooledConnection getPooledConnection(String user, String password) throws SQLException {
			// User and password are ignored; the connection comes from getConnection with the
			// connector's own settings.
			return getPooledConnection();
		}

		@Override
		public PrintWriter getLogWriter() throws SQLException {
			return logWriter;
		}

		@Override
		public void setLogWriter(PrintWriter out) throws SQLException {
			logWriter = out;
		}

		@Override
		public void setLoginTimeout(int seconds) throws SQLException {
			loginTimeout = seconds;
		}

		@Override
		public int getLoginTimeout() throws SQLException {
			return loginTimeout;
		}

		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}
	}

	/**
	 * Физическое соединение; выданное логическое соединение при close не
	 * закрывает его, а извещает слушателей.
	 */
	private static class ConnectorPooledConnection implements PooledConnection {

		/**
		 * The real connection; only close of this pooled connection closes it.
		 */
		private final Connection physical;
		private final List<ConnectionEventListener> listeners = new ArrayList<ConnectionEventListener>();

		ConnectorPooledConnection(Connection physical) {
			this.physical = physical;
		}

		@Override
		public Connection getConnection() throws SQLException {
			// Each call makes a new proxy with its own closed flag, so several logical handles can
			// share one physical connection.
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
					new Class<?>[] { Connection.class }, new LogicalHandler());
		}

		@Override
		public void close() throws SQLException {
			physical.close();
		}

		@Override
		public synchronized void addConnectionEventListener(ConnectionEventListener listener) {
			listeners.add(listener);
		}

		@Override
		public synchronized void removeConnectionEventListener(ConnectionEventListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void addStatementEventListener(StatementEventListener listener) {
		}

		@Override
		public void removeStatementEventListener(StatementEventListener listener) {
		}

		/**
		 * Listeners are copied under the lock and called outside it, so a listener such as release
		 * can run without holding this monitor.
		 */
		private void fireClosed() {
			List<ConnectionEventListener> list;
			synchronized (this) {
				list = new ArrayList<ConnectionEventListener>(listeners);
			}
			ConnectionEvent event = new ConnectionEvent(this);
			for (ConnectionEventListener listener : list) {
				listener.connectionClosed(event);
			}
		}

		private class LogicalHandler implements InvocationHandler {

			/**
			 * Per logical handle; set once on the first close and never reset.
			 */
			private boolean closed;

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (name.equals("close")) {
					if (!closed) {
						closed = true;
						fireClosed();
					}
					return null;
				}
				if (name.equals("isClosed")) {
					// Reports closed when either this handle was closed or the physical connection
					// itself is closed.
					return closed || physical.isClosed();
				}
				if (name.equals("equals")) {
					// Identity equality and hash, so two handles on the same physical connection
					// are never equal.
					return proxy == args[0];
				}
				if (name.equals("hashCode")) {
					return System.identityHashCode(proxy);
				}
				if (name.equals("toString")) {
					return "Logical " + physical;
				}
				// Any other call after close fails; before close it is forwarded unchanged to the
				// physical connection.
				if (closed) {
					throw new SQLException("Connection is closed");
				}
				try {
					return method.invoke(physical, args);
				} catch (InvocationTargetException e) {
					// The target exception is unwrapped so callers see the driver's SQLException
					// rather than InvocationTargetException.
					throw e.getTargetException();
				}
			}
		}
	}

}

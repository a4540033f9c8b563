package org.cyvevio.cache;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A small pool over a ConnectionPoolDataSource. At most maxConnections connections are handed
 * out at once; a caller waits up to timeoutSeconds for a free one. Closing a handed out
 * connection returns its physical connection to the pool.
 */
public class MiniConnectionPoolManager {

	private final ConnectionPoolDataSource dataSource;
	private final int maxConnections;
	private final long timeoutMs;
	private final Semaphore semaphore;
	private final Deque<PooledConnection> recycledConnections = new ArrayDeque<PooledConnection>();
	private final Set<PooledConnection> activeConnections = new HashSet<PooledConnection>();
	private final ConnectionEventListener eventListener = new PoolConnectionEventListener();
	private volatile boolean closed;

	public MiniConnectionPoolManager(ConnectionPoolDataSource dataSource, int maxConnections, int timeoutSeconds) {
		this.dataSource = dataSource;
		this.maxConnections = maxConnections;
		this.timeoutMs = timeoutSeconds * 1000L;
		semaphore = new Semaphore(maxConnections, true);
	}

	/**
	 * Hands out a connection with auto-commit off, so the caller commits or rolls back itself.
	 * 
	 * @throws SQLException when no connection is free within the timeout or the data source fails
	 */
	public Connection getConnection() throws SQLException {
		if (closed) {
			throw new SQLException("The connection pool is closed");
		}
		try {
			if (!semaphore.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)) {
				throw new SQLException("Timeout while waiting for a free database connection, pool size " + maxConnections);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SQLException("Interrupted while waiting for a database connection", e);
		}
		boolean ok = false;
		try {
			Connection connection = getConnectionInternal();
			ok = true;
			return connection;
		} finally {
			// The permit stays taken only for a connection actually handed out.
			if (!ok) {
				semaphore.release();
			}
		}
	}

	private synchronized Connection getConnectionInternal() throws SQLException {
		PooledConnection pooled = recycledConnections.poll();
		if (pooled == null) {
			pooled = dataSource.getPooledConnection();
			pooled.addConnectionEventListener(eventListener);
		}
		Connection connection;
		try {
			connection = pooled.getConnection();
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			closeQuietly(pooled);
			throw e;
		}
		activeConnections.add(pooled);
		return connection;
	}

	private synchronized void recycle(PooledConnection pooled) {
		// A connection already dropped (an error event came first) is not counted twice.
		if (activeConnections.remove(pooled)) {
			recycledConnections.push(pooled);
			semaphore.release();
		}
	}

	private synchronized void dispose(PooledConnection pooled) {
		if (activeConnections.remove(pooled)) {
			closeQuietly(pooled);
			semaphore.release();
		}
	}

	/**
	 * Closes every physical connection of the pool, those handed out included; the pool hands out
	 * no more connections.
	 */
	public synchronized void close() {
		closed = true;
		for (PooledConnection pooled : recycledConnections) {
			closeQuietly(pooled);
		}
		for (PooledConnection pooled : activeConnections) {
			closeQuietly(pooled);
		}
		recycledConnections.clear();
		activeConnections.clear();
	}

	private void closeQuietly(PooledConnection pooled) {
		try {
			pooled.removeConnectionEventListener(eventListener);
			pooled.close();
		} catch (SQLException e) {
		}
	}

	private class PoolConnectionEventListener implements ConnectionEventListener {

		@Override
		public void connectionClosed(ConnectionEvent event) {
			recycle((PooledConnection) event.getSource());
		}

		@Override
		public void connectionErrorOccurred(ConnectionEvent event) {
			dispose((PooledConnection) event.getSource());
		}
	}

}

package org.cyvevio.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.cyvevio.cache.ServerCacheManager;
import org.cyvevio.exception.SnipManagerException;
import org.cyvevio.inface.ISnipExecutor;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.SnipType;

/**
 * Служба выполнения SQL Snip объектов.
 * 
 */
class SnipExecutor implements ISnipExecutor {

	private Connection connection;
	private ServerCacheManager cacheManager;
	private final String name;
	private final boolean supportPagination;
	private final boolean selfCommit;
	private boolean callParameterMetadata;
	private boolean supportsBatchUpdates;

	public SnipExecutor(Connection connection, String name, boolean supportPagination, boolean selfCommit,
			boolean callParameterMetadata) throws SQLException {
		this.connection = connection;
		this.name = name;
		this.supportPagination = supportPagination;
		this.selfCommit = selfCommit;
		this.callParameterMetadata = callParameterMetadata;
		supportsBatchUpdates = connection.getMetaData().supportsBatchUpdates();
		cacheManager = new ServerCacheManager(connection);
	}

	@Override
	public void execute(Snip snip) throws SQLException {
		try {
			// SELECT and GROUP read rows into the snip's data, FUNCTION stores a single number,
			// and every other type runs as an update.
			if (snip.type.equals(SnipType.SELECT) || snip.type.equals(SnipType.GROUP)) {
				retrieve(null, snip);
			} else if (snip.type.equals(SnipType.FUNCTION)) {
				executeCount(snip);
			} else {
				executeSimple(null, snip);
			}
		} catch (SQLException e) {
			// The rollback acts only when selfCommit is set; otherwise the caller owns the
			// transaction.
			rollback();
			throw e;
		}
		// A self-committing executor commits and closes its connection after one execute, so it
		// cannot run a second snip.
		if (selfCommit) {
			commit();
		}
	}

	@Override
	public void commit() throws SQLException {
		try {
			connection.commit();
			// Commit always closes the connection; if commit fails, a rollback is tried, and a
			// failure of that rollback is thrown instead of the commit error.
			connection.close();
		} catch (SQLException e) {
			try {
				rollback();
			} catch (SQLException e1) {
				throw e1;
			}
			throw e;
		}
	}

	@Override
	public void rollback() throws SQLException {
		if (selfCommit) {
			connection.rollback();
			connection.close();
		}
	}

	/**
	 * Процедуры SQL исключающие выборку строк.
	 * 
	 * @param parent Родительский Snip
	 * @param snip Выполняемый Snip
	 * @throws SQLException
	 */
	private void executeSimple(Snip parent, Snip snip) throws SQLException {
		PreparedStatement prepare = null;
		// CREATE is committed at once on the shared connection, whatever selfCommit says.
		if (snip.type.equals(SnipType.CREATE)) {
			prepare = cacheManager.getStatement(snip);
			prepare.executeUpdate();
			connection.commit();
		} else {
			prepare = cacheManager.getStatement(snip);
			// Batching needs at least two rows and driver support; a single row, no rows or null
			// data go through executeEach.
			if (snip.getData() != null && snip.getData().length >= 2 && supportsBatchUpdates) {
				executeBatch(snip.getData(), prepare, DSSettings.getBatchSize());
			} else {
				executeEach(snip.getData(), prepare, !snip.type.equals(SnipType.UPDATE));
			}
		}
		prepare.clearParameters();
		// Children run after this statement, depth first in array order.
		if (snip.getFetch() != null) {
			for (Snip child : snip.getFetch()) {
				executeSimple(snip, child);
			}
		}
	}

	private void executeCount(Snip snip) throws SQLException {
		PreparedStatement prepare = cacheManager.getStatement(snip);
		// Only row 0 of data is bound.
		initParams(prepare, snip.getData(), 0, prepare.getParameterMetaData());
		BigDecimal result = BigDecimal.ZERO;
		if (prepare.execute()) {
			ResultSet rs = prepare.getResultSet();
			// Only the first column of the first row is read; a null value leaves the result at
			// zero.
			rs.next();
			if (rs.getObject(1) != null) {
				result = result.add(rs.getBigDecimal(1));
			}
			// Closed at once: Derby refuses to drop a table while a result on it is open.
			rs.close();
		} else {
			result = result.add(new BigDecimal(prepare.getUpdateCount()));
		}
		prepare.clearParameters();
		// The result replaces the snip's input data as a one by one array.
		snip.setData(new Object[][] { new BigDecimal[] { result } });
	}

	/**
	 * Исполнение запросов в пакетном режиме.
	 * 
	 * @param data Данные для выполнения
	 * @param prepare Подготовленное выражение
	 * @param batchSize Размер пакетной выборки данных (параметр конфигурации)
	 * @throws SQLException
	 */
	private void executeBatch(Object[][] data, PreparedStatement prepare, int batchSize)
			throws SQLException {
		int startRow = 0;
		// Rows go in chunks of batchSize: 2500 rows with batchSize 1000 give [0,1000),
		// [1000,2000), [2000,2500). batchSize must be positive, or startRow never advances.
		int stopRow = data.length >= batchSize ? batchSize : data.length;
		do {
			ParameterMetaData meta = prepare.getParameterMetaData();
			for (int row = startRow; row < stopRow; row++) {
				initParams(prepare, data, row, meta);
				prepare.addBatch();
			}
			prepare.executeBatch();
			prepare.clearBatch();
			startRow = stopRow;
			stopRow += batchSize;
			if (stopRow > data.length) {
				stopRow = data.length;
			}
		} while (startRow < data.length);
	}

	/**
	 * Выполнение запросов по одной строке.
	 * 
	 * @param data Данные для выполнения.
	 * @param prepare Подготовленное выражение.
	 * @param skipNullId Пропускать строки без идентификатора (первого значения).
	 * @throws SQLException
	 */
	private void executeEach(Object[][] data, PreparedStatement prepare, boolean skipNullId)
			throws SQLException {
		int row = 0;
		do {
			// The loop body runs once even for null data, so a statement without data executes
			// exactly once. Where the first value is the id (INSERT, DELETE), rows whose first
			// value is null are skipped; an UPDATE binds its SET values first, so a null there is
			// written. Null or empty rows still execute with every parameter bound as NULL.
			if (data == null || data[row] == null || data[row].length == 0 || data[row][0] != null || !skipNullId) {
				initParams(prepare, data, row, prepare.getParameterMetaData());
				prepare.executeUpdate();
			}
			row++;
		} while (data != null && row < data.length);
	}

	/**
	 * Внедрение параметров в подготовленное выражение. Ошибка замещения
	 * параметра прерывает выполнение и передаётся как SQLException.
	 * 
	 * @param prepare Подготовленное выражение.
	 * @param data Данные для выполнения.
	 * @param row Строка из массива данных для размещения в подготовленном
	 *            выражении.
	 * @param meta Метаданные параметров подготовленного выражения: их количество и,
	 *            при callParameterMetadata, их типы.
	 * @throws SQLException
	 */
	private void initParams(PreparedStatement prepare, Object[][] data, int row, ParameterMetaData meta) throws SQLException {
		try {
			if (data != null && data.length > 0) {
				Object[] paramArray = data[row];
				if (paramArray != null) {
					int length = paramArray.length;
					int count = meta.getParameterCount();
					// JDBC parameters are 1-based, hence index + 1; values past the row's length
					// are bound as NULL and values beyond count are ignored. A NULL goes through
					// setObject, which lets the driver take the parameter's type (Derby refuses
					// Types.NULL).
					for (int index = 0; index < count; index++) {
						try {
							if (index >= length) {
								prepare.setObject(index + 1, null);
							} else {
								if (paramArray[index] == null) {
									prepare.setObject(index + 1, null);
								} else if (paramArray[index] instanceof Enum) {
									// an enum is stored by name, as the attributes read it back
									prepare.setString(index + 1, ((Enum<?>) paramArray[index]).name());
								} else if (paramArray[index] instanceof Character) {
									// a Character goes as its text, which every driver binds to CHAR
									prepare.setString(index + 1, paramArray[index].toString());
								} else {
									// A plain java.util.Date goes as a Timestamp, which every driver accepts.
									Object value = paramArray[index].getClass() == java.util.Date.class
											? new java.sql.Timestamp(((java.util.Date) paramArray[index]).getTime()) : paramArray[index];
									if (callParameterMetadata) {
										// the parameter's type lets the driver convert a value given as text (XML)
										prepare.setObject(index + 1, value, meta.getParameterType(index + 1));
									} else {
										prepare.setObject(index + 1, value);
									}
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							throw new SnipManagerException(
									("***Error by insert params : " + name + "\n" + Arrays.toString(paramArray) + "\nattribute index : "
											+ paramArray[index] + "  -  " + index + "\n" + "JDBC message: " + e.getMessage() + "\n"),
									e);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Выборка данных
	 * 
	 * @param parent Родительский Snip.
	 * @param snip Выполняемый Snip.
	 * @throws SQLException
	 */
	private void retrieve(Snip parent, Snip snip) throws SQLException {
		if (snip.query != null) {
			// Every row is kept, in the query's row order.
			Collection<Object[]> collection = new ArrayList<Object[]>();
			PreparedStatement prepare = cacheManager.getStatement(snip);
			// With parentIndex set and parent rows present, the query runs once per parent row
			// with the snip's own parameters and then that row's column parentIndex, as its where
			// clause has them, and all results merge into one collection.
			if (snip.parentIndex < 0 || parent == null || parent.getData() == null) {
				retrieveInternal(snip, snip.getData(), collection, prepare);
			} else {

				Object[] own = snip.getData() == null ? new Object[0] : snip.getData()[0];
				for (Object[] array : parent.getData()) {
					Object[] row = Arrays.copyOf(own, own.length + 1);
					row[own.length] = array[snip.parentIndex];
					retrieveInternal(snip, new Object[][] { row }, collection, prepare);
				}
			}
			prepare.clearParameters();
			// The fetched rows replace the parameters the snip carried as data.
			snip.setData(collection.toArray(new Object[collection.size()][0]));
		}
		// Children run after this snip's data is set, because they read its rows as parameters.
		if (snip.getFetch() != null) {
			for (Snip child : snip.getFetch()) {
				retrieve(snip, child);
			}
		}
	}

	/**
	 * Метод выборки данных для одного параметра. Если не поддерживается
	 * постраничное чтение то применяется "кастомное" постраничное чтение.
	 * 
	 * @param snip Выполняемый Snip.
	 * @param data Данные для выполнения.
	 * @param collection - коллекция строк.
	 * @param prepare - Подготовленное выражение.
	 * @throws SQLException
	 */
	private void retrieveInternal(Snip snip, Object[][] data, Collection<Object[]> collection,
			PreparedStatement prepare) throws SQLException {
		if (snip.query != null) {
			ResultSet rs = null;
			try {
				initParams(prepare, data, 0, prepare.getParameterMetaData());
				prepare.setFetchSize(snip.fetchSize);
				if (prepare.execute()) {
					rs = prepare.getResultSet();
					// If the driver paginates or fetchSize is 0, every row is read; otherwise
					// skipping and limiting happen here.
					if (supportPagination || snip.fetchSize == 0) {
						fullFetch(snip, rs, collection);
					} else {
						customPartFetch(snip, rs, collection);
					}
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		}
	}

	/**
	 * Выборка данных - полная
	 * 
	 * @param snip Выполняемый Snip
	 * @param rs Resultset с данными.
	 * @param collection Пополняемый массив
	 * @throws SQLException
	 */
	private void fullFetch(Snip snip, ResultSet rs, Collection<Object[]> collection)
			throws SQLException {
		// Columns are limited to the smaller of the result's column count and fields, and values
		// are read by field name, not by position.
		int columnCount = Math.min(rs.getMetaData().getColumnCount(), snip.fields.length);
		while (rs.next()) {
			Object[] array = new Object[columnCount];
			for (int column = 0; column < columnCount; column++) {
				array[column] = ServerTableManager.readValue(rs.getObject(snip.fields[column]));
			}
			collection.add(array);
		}
	}

	/**
	 * Выборка данных "кастомная" постранично: строки до fromRow пропускаются,
	 * читается не более fetchSize строк.
	 * 
	 * @param snip Выполняемый Snip
	 * @param rs Resultset с данными.
	 * @param collection Пополняемый массив строк
	 * @throws SQLException
	 */
	private void customPartFetch(Snip snip, ResultSet rs, Collection<Object[]> collection)
			throws SQLException {
		int count = 0;
		int row = 0;
		int columnCount = Math.min(rs.getMetaData().getColumnCount(), snip.fields.length);
		rs.setFetchSize(snip.fetchSize);
		while (rs.next()) {
			// Rows are counted here, as getRow is optional on forward-only results: fromRow 10 with
			// fetchSize 5 takes rows 11 to 15 and then stops.
			if (++row > snip.fromRow) {
				Object[] array = new Object[columnCount];
				for (int column = 0; column < columnCount; column++) {
					array[column] = ServerTableManager.readValue(rs.getObject(snip.fields[column]));
				}
				collection.add(array);
				count++;
				if (count >= snip.fetchSize) {
					return;
				}
			}
		}
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public boolean isSelfCommit() {
		return selfCommit;
	}
}

package org.cyvevio.impl;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyvevio.meta.Column;
import org.cyvevio.meta.DataTypeInfo;
import org.cyvevio.meta.MetaColumn;
import org.cyvevio.meta.MetaIndex;
import org.cyvevio.meta.MetaLink;
import org.cyvevio.meta.MetaPrimaryKey;
import org.cyvevio.meta.MetaTable;

/**
 * Чтение структуры и данных таблиц из DatabaseMetaData.
 * 
 * Каждый экземпляр обслуживает один вызов: соединение закрывается по
 * окончании любого публичного метода.
 * 
 * Имена без кавычек базы хранят в верхнем (H2, Derby, Oracle, DB2) или нижнем
 * (PostgreSQL) регистре, поэтому таблица и схема ищутся в заданном написании,
 * затем в верхнем и в нижнем регистре.
 */
public class ServerTableManager {

	private static final String[] TABLE_TYPES = { "TABLE" };

	private final Connection connection;

	public ServerTableManager(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Текущие колонки таблицы, ключ - имя колонки так, как его хранит база.
	 * Пустая карта, если таблицы нет.
	 */
	public Map<String, Column> getCurrentColumns(String schema, String tableName) throws SQLException {
		try {
			DatabaseMetaData md = connection.getMetaData();
			Map<String, Column> result = new LinkedHashMap<String, Column>();
			String[] table = findTable(md, schema, tableName);
			if (table == null) {
				return result;
			}
			Set<String> primary = new HashSet<String>();
			for (MetaPrimaryKey pk : loadPrimaryKeys(md, table)) {
				primary.add(pk.COLUMN_NAME);
			}
			for (MetaColumn mc : loadColumns(md, table, null)) {
				result.put(mc.COLUMN_NAME, new Column(mc.COLUMN_NAME, mc.TYPE_NAME, mc.COLUMN_SIZE,
						mc.DECIMAL_DIGITS, mc.NULLABLE ? DatabaseMetaData.columnNullable
								: DatabaseMetaData.columnNoNulls, primary.contains(mc.COLUMN_NAME)));
			}
			return result;
		} finally {
			release();
		}
	}

	public boolean isTableExists(String schema, String tableName) throws SQLException {
		try {
			return findTable(connection.getMetaData(), schema, tableName) != null;
		} finally {
			release();
		}
	}

	/**
	 * Все таблицы схемы (пустая схема - текущая схема соединения) с колонками,
	 * ключами и индексами, без данных. Связи таблицы с самой собой лежат
	 * только в selfKeys, в importedKeys и exportedKeys их нет.
	 */
	public List<MetaTable> getTables(String schema) throws SQLException {
		try {
			DatabaseMetaData md = connection.getMetaData();
			String catalog = getCatalog();
			List<String[]> names = new ArrayList<String[]>();
			for (String sch : schemaVariants(schema)) {
				ResultSet rs = md.getTables(catalog, sch, null, TABLE_TYPES);
				try {
					while (rs.next()) {
						names.add(new String[] { rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"),
								rs.getString("TABLE_NAME") });
					}
				} finally {
					rs.close();
				}
				// the first spelling of the schema that has tables wins
				if (names.size() > 0) {
					break;
				}
			}
			Map<String, DataTypeInfo> types = loadTypeInfo(md);
			List<MetaTable> result = new ArrayList<MetaTable>();
			for (String[] table : names) {
				result.add(loadTable(md, table, types));
			}
			return result;
		} finally {
			release();
		}
	}

	/**
	 * Заполняет таблицу её строками (значения в порядке колонок таблицы). Если у
	 * таблицы нет колонок, загружается её структура: колонки, ключи и индексы.
	 * BLOB читается как byte[], CLOB как String.
	 */
	public MetaTable getTableData(MetaTable metaTable) throws SQLException {
		try {
			DatabaseMetaData md = connection.getMetaData();
			String[] table = findTable(md, metaTable.getSheme(), metaTable.getName());
			if (table == null) {
				throw new SQLException("***Table not found: " + metaTable.getName() + " scheme: "
						+ metaTable.getSheme());
			}
			List<MetaColumn> storedColumns;
			if (metaTable.getColumns() == null || metaTable.getColumns().isEmpty()) {
				MetaTable loaded = loadTable(md, table, loadTypeInfo(md));
				metaTable.setColumns(loaded.getColumns());
				metaTable.setPrimaryKeys(loaded.getPrimaryKeys());
				metaTable.setImportedKeys(loaded.getImportedKeys());
				metaTable.setExportedKeys(loaded.getExportedKeys());
				metaTable.setSelfKeys(loaded.getSelfKeys());
				metaTable.setIndexList(loaded.getIndexList());
				storedColumns = loaded.getColumns();
			} else {
				storedColumns = loadColumns(md, table, null);
			}
			// given column names are matched to the stored ones regardless of case
			Map<String, String> stored = new HashMap<String, String>();
			for (MetaColumn mc : storedColumns) {
				stored.put(mc.COLUMN_NAME.toUpperCase(), mc.COLUMN_NAME);
			}
			String quote = md.getIdentifierQuoteString();
			if (quote == null || quote.trim().length() == 0) {
				quote = "";
			}
			StringBuilder sql = new StringBuilder("SELECT ");
			int count = 0;
			for (MetaColumn mc : metaTable.getColumns()) {
				if (count++ > 0) {
					sql.append(", ");
				}
				String name = stored.get(mc.COLUMN_NAME.toUpperCase());
				sql.append(name == null ? mc.COLUMN_NAME : quote + name + quote);
			}
			sql.append(" FROM ");
			if (table[1] != null && table[1].length() > 0) {
				sql.append(quote).append(table[1]).append(quote).append('.');
			}
			sql.append(quote).append(table[2]).append(quote);
			List<Object[]> data = new ArrayList<Object[]>();
			PreparedStatement st = connection.prepareStatement(sql.toString());
			try {
				ResultSet rs = st.executeQuery();
				try {
					while (rs.next()) {
						Object[] row = new Object[count];
						for (int i = 0; i < count; i++) {
							row[i] = readValue(rs.getObject(i + 1));
						}
						data.add(row);
					}
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
			metaTable.setData(data);
			return metaTable;
		} finally {
			release();
		}
	}

	/**
	 * LOB значения живут только пока открыто соединение, поэтому читаются
	 * сразу.
	 */
	static Object readValue(Object value) throws SQLException {
		if (value instanceof Blob) {
			Blob blob = (Blob) value;
			return blob.getBytes(1, (int) blob.length());
		}
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		return value;
	}

	private MetaTable loadTable(DatabaseMetaData md, String[] table, Map<String, DataTypeInfo> types)
			throws SQLException {
		List<MetaColumn> columns = loadColumns(md, table, types);
		List<MetaLink> imported = new ArrayList<MetaLink>();
		List<MetaLink> exported = new ArrayList<MetaLink>();
		List<MetaLink> self = new ArrayList<MetaLink>();
		ResultSet rs = md.getImportedKeys(table[0], table[1], table[2]);
		try {
			while (rs.next()) {
				MetaLink link = new MetaLink(rs);
				if (table[2].equals(link.PKTABLE_NAME)) {
					self.add(link);
				} else {
					imported.add(link);
				}
			}
		} finally {
			rs.close();
		}
		rs = md.getExportedKeys(table[0], table[1], table[2]);
		try {
			while (rs.next()) {
				MetaLink link = new MetaLink(rs);
				// self links are already taken from the imported keys
				if (!table[2].equals(link.FKTABLE_NAME)) {
					exported.add(link);
				}
			}
		} finally {
			rs.close();
		}
		List<MetaIndex> indexes = new ArrayList<MetaIndex>();
		rs = md.getIndexInfo(table[0], table[1], table[2], false, true);
		try {
			while (rs.next()) {
				MetaIndex index = new MetaIndex(rs);
				// statistic rows describe the table, not an index column
				if (index.TYPE != DatabaseMetaData.tableIndexStatistic && index.COLUMN_NAME != null) {
					indexes.add(index);
				}
			}
		} finally {
			rs.close();
		}
		MetaTable result = new MetaTable(table[1], table[2], columns, imported, exported,
				loadPrimaryKeys(md, table), indexes);
		result.setSelfKeys(self);
		return result;
	}

	private List<MetaColumn> loadColumns(DatabaseMetaData md, String[] table, Map<String, DataTypeInfo> types)
			throws SQLException {
		List<MetaColumn> result = new ArrayList<MetaColumn>();
		ResultSet rs = md.getColumns(table[0], table[1], table[2], null);
		try {
			while (rs.next()) {
				MetaColumn column = new MetaColumn(rs);
				// '_' in a table name is a pattern wildcard, so other tables may come back too
				if (!table[2].equals(column.TABLE_NAME)) {
					continue;
				}
				if (types != null && column.TYPE_NAME != null) {
					column.setDataTypeInfo(types.get(column.TYPE_NAME.toUpperCase()));
				}
				result.add(column);
			}
		} finally {
			rs.close();
		}
		return result;
	}

	private List<MetaPrimaryKey> loadPrimaryKeys(DatabaseMetaData md, String[] table) throws SQLException {
		List<MetaPrimaryKey> result = new ArrayList<MetaPrimaryKey>();
		ResultSet rs = md.getPrimaryKeys(table[0], table[1], table[2]);
		try {
			while (rs.next()) {
				result.add(new MetaPrimaryKey(rs));
			}
		} finally {
			rs.close();
		}
		return result;
	}

	private Map<String, DataTypeInfo> loadTypeInfo(DatabaseMetaData md) throws SQLException {
		Map<String, DataTypeInfo> result = new HashMap<String, DataTypeInfo>();
		ResultSet rs = md.getTypeInfo();
		try {
			while (rs.next()) {
				DataTypeInfo info = new DataTypeInfo(rs);
				// the first row of a type name is the preferred one
				if (info.TYPE_NAME != null && !result.containsKey(info.TYPE_NAME.toUpperCase())) {
					result.put(info.TYPE_NAME.toUpperCase(), info);
				}
			}
		} finally {
			rs.close();
		}
		return result;
	}

	/**
	 * Поиск таблицы с учетом регистра имен.
	 * 
	 * @return {каталог, схема, имя} как их хранит база или null
	 */
	private String[] findTable(DatabaseMetaData md, String schema, String tableName) throws SQLException {
		if (tableName == null) {
			return null;
		}
		String catalog = getCatalog();
		for (String sch : schemaVariants(schema)) {
			for (String name : variants(tableName)) {
				ResultSet rs = md.getTables(catalog, sch, name, TABLE_TYPES);
				try {
					while (rs.next()) {
						if (name.equals(rs.getString("TABLE_NAME"))) {
							return new String[] { rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"),
									rs.getString("TABLE_NAME") };
						}
					}
				} finally {
					rs.close();
				}
			}
		}
		return null;
	}

	/**
	 * Пустая схема - сначала текущая схема соединения, затем любая.
	 */
	private List<String> schemaVariants(String schema) {
		List<String> result = new ArrayList<String>();
		if (schema == null || schema.length() == 0) {
			String current = null;
			try {
				current = connection.getSchema();
			} catch (SQLException e) {
			} catch (AbstractMethodError e) {
				// drivers older than JDBC 4.1
			}
			if (current != null && current.length() > 0) {
				result.add(current);
			}
			result.add(null);
		} else {
			result.addAll(variants(schema));
		}
		return result;
	}

	private List<String> variants(String name) {
		List<String> result = new ArrayList<String>();
		result.add(name);
		if (!result.contains(name.toUpperCase())) {
			result.add(name.toUpperCase());
		}
		if (!result.contains(name.toLowerCase())) {
			result.add(name.toLowerCase());
		}
		return result;
	}

	private String getCatalog() throws SQLException {
		String catalog = connection.getCatalog();
		return catalog == null || catalog.length() == 0 ? null : catalog;
	}

	/**
	 * Соединение открыто без автокоммита, транзакция чтения завершается перед
	 * закрытием.
	 */
	private void release() throws SQLException {
		try {
			if (!connection.getAutoCommit()) {
				connection.rollback();
			}
		} finally {
			connection.close();
		}
	}

}

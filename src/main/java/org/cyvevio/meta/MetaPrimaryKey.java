package org.cyvevio.meta;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * PK - первичные ключи, содержит колонки
 * <li>TABLE_CAT</li> <li>TABLE_SCHEM</li>
 * <li>TABLE_NAME</li> <li>COLUMN_NAME</li> <li>KEY_SEQ</li> <li>PK_NAME</li>
 * 
 */
public class MetaPrimaryKey implements Serializable {

	private static final long serialVersionUID = -1031412442811685677L;

	/**
	 * таблица каталог (или null, если не применимо) - table catalog (may be
	 * null)
	 */
	public final String TABLE_CAT;

	/**
	 * таблица (или null, если не применимо) - table schema (may be null)
	 */
	public final String TABLE_SCHEM;

	/**
	 * имя таблицы - table name
	 */
	public final String TABLE_NAME;

	/**
	 * Название колонки - column name
	 */
	public final String COLUMN_NAME;

	/**
	 * primary key name (may be null)
	 */
	public final String PK_NAME;

	/***
	 * sequence number within primary key( a value of 1 represents the first
	 * column of the primary key, a value of 2 would represent the second column
	 * within the primary key).
	 */
	public final int KEY_SEQ;

	/**
	 * Загрузка первичного ключа из {@link ResultSet}
	 * 
	 * @param rs
	 *            {@link ResultSet}
	 * @throws SQLException
	 */
	public MetaPrimaryKey(ResultSet rs) throws SQLException {
		// Reads by the labels of a DatabaseMetaData.getPrimaryKeys row, one object per key column.
		// A missing label throws SQLException.
		this.TABLE_CAT = rs.getString("TABLE_CAT");
		this.TABLE_SCHEM = rs.getString("TABLE_SCHEM");
		this.TABLE_NAME = rs.getString("TABLE_NAME");
		this.COLUMN_NAME = rs.getString("COLUMN_NAME");
		this.PK_NAME = rs.getString("PK_NAME");
		// Position within the key, starting at 1. MetaTable sorts by it to restore the column
		// order of a composite key.
		this.KEY_SEQ = rs.getInt("KEY_SEQ");
	}

}

package org.cyvevio.meta;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Индекс таблицы, одна строка DatabaseMetaData.getIndexInfo (одна колонка
 * индекса)
 * <li>TABLE_CAT</li> <li>TABLE_SCHEM</li> <li>TABLE_NAME</li>
 * <li>NON_UNIQUE</li> <li>INDEX_QUALIFIER</li> <li>INDEX_NAME</li>
 * <li>TYPE</li> <li>ORDINAL_POSITION</li> <li>COLUMN_NAME</li>
 * <li>ASC_OR_DESC</li> <li>CARDINALITY</li> <li>PAGES</li>
 * <li>FILTER_CONDITION</li>
 * 
 */
public class MetaIndex implements Serializable {

	private static final long serialVersionUID = -2915672387440157396L;

	/**
	 * таблица каталог (или null, если не применимо) - table catalog (may be
	 * null)
	 */
	public final String TABLE_CAT;

	/**
	 * таблица схемы (или null, если не применимо) - table schema (may be null)
	 */
	public final String TABLE_SCHEM;

	/**
	 * имя таблицы - table name
	 */
	public final String TABLE_NAME;

	/**
	 * Могут ли значения индекса быть не уникальными
	 */
	public final boolean NON_UNIQUE;

	/**
	 * каталог индекса (может быть null) - index catalog (may be null)
	 */
	public final String INDEX_QUALIFIER;

	/**
	 * имя индекса (null, если TYPE - tableIndexStatistic)
	 */
	public final String INDEX_NAME;

	/**
	 * тип индекса: tableIndexStatistic, tableIndexClustered, tableIndexHashed,
	 * tableIndexOther
	 */
	public final short TYPE;

	/**
	 * Номер колонки в индексе, начиная с 1 (0 для tableIndexStatistic)
	 */
	public final int ORDINAL_POSITION;

	/**
	 * Название колонки (null, если TYPE - tableIndexStatistic)
	 */
	public final String COLUMN_NAME;

	/**
	 * Порядок сортировки колонки: "A" - по возрастанию, "D" - по убыванию, null
	 * если не поддерживается
	 */
	public final String ASC_OR_DESC;

	/**
	 * Количество уникальных значений в индексе (для tableIndexStatistic -
	 * количество строк в таблице)
	 */
	public final long CARDINALITY;

	/**
	 * Количество страниц индекса (для tableIndexStatistic - страниц таблицы)
	 */
	public final long PAGES;

	/**
	 * Условие фильтра (может быть null)
	 */
	public final String FILTER_CONDITION;

	/**
	 * Загрузка индекса из {@link ResultSet}
	 * 
	 * @param rs
	 *            {@link ResultSet}
	 * @throws SQLException
	 */
	public MetaIndex(ResultSet rs) throws SQLException {
		// Reads by the labels of a DatabaseMetaData.getIndexInfo row. getInt and getLong give 0
		// for SQL NULL.
		this.TABLE_CAT = rs.getString("TABLE_CAT");
		this.TABLE_SCHEM = rs.getString("TABLE_SCHEM");
		this.TABLE_NAME = rs.getString("TABLE_NAME");
		this.NON_UNIQUE = rs.getBoolean("NON_UNIQUE");
		this.INDEX_QUALIFIER = rs.getString("INDEX_QUALIFIER");
		this.INDEX_NAME = rs.getString("INDEX_NAME");
		this.TYPE = rs.getShort("TYPE");
		this.ORDINAL_POSITION = rs.getInt("ORDINAL_POSITION");
		this.COLUMN_NAME = rs.getString("COLUMN_NAME");
		this.ASC_OR_DESC = rs.getString("ASC_OR_DESC");
		this.CARDINALITY = rs.getLong("CARDINALITY");
		this.PAGES = rs.getLong("PAGES");
		this.FILTER_CONDITION = rs.getString("FILTER_CONDITION");
	}

}

package org.cyvevio.meta;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Метаданные о связи между колонками. Хранит в себе колонки
 * <li>PRIMARY KEY (PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME,
 * KEY_SEQ)</li> <li>FOREIGN KEY (FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME,
 * FKCOLUMN_NAME, KEY_SEQ)</li>
 * 
 */

public class MetaLink implements Serializable {

	private static final long serialVersionUID = 5942478622706419331L;

	/**
	 * первичная таблица каталог (или null, если не применимо) - primary table
	 * catalog (may be null)
	 */
	public final String PKTABLE_CAT;

	/**
	 * первичная таблица (или null, если не применимо) - primary table schema
	 * (may be null)
	 */
	public final String PKTABLE_SCHEM;

	/**
	 * имя первичной таблицы - primary table name
	 */
	public final String PKTABLE_NAME;

	/**
	 * первичная колонка ключа - primary key column name
	 */
	public final String PKCOLUMN_NAME;

	/**
	 * (may be null) - foreign table catalog(may be null)
	 */
	public final String FKTABLE_CAT;

	/**
	 * внешняя таблица (может быть пустой)- foreign table schema (may be null)
	 */
	public final String FKTABLE_SCHEM;

	/**
	 * имя внешней таблицы - foreign table name
	 */
	public final String FKTABLE_NAME;

	/**
	 * Название колонки
	 */
	public final String FKCOLUMN_NAME;

	/**
	 * имя внешнего ключа
	 */
	public final String FK_NAME;

	/**
	 * primary key name (may be null)
	 */
	public final String PK_NAME;

	/***
	 * порядковый номер в последовательности ключей, с 1 по n
	 */
	public final int KEY_SEQ;

	/**
	 * Что делать с внешним ключом, когда первичный ключ обновляется
	 */
	public final int UPDATE_RULE;

	/**
	 * Что делать с внешним ключом, когда первичный ключ удаляется
	 */
	public final int DELETE_RULE;

	/**
	 * можно ли отложить проверку ограничения внешнего ключа<br/>
	 * до фиксации транзакции
	 */
	public final int DEFERRABILITY;

	/**
	 * Загрузка связи из {@link ResultSet}
	 * 
	 * @param rs
	 *            {@link ResultSet}
	 * @throws SQLException
	 */
	public MetaLink(ResultSet rs) throws SQLException {
		// Reads by the labels of a DatabaseMetaData imported- or exported-keys row. A missing
		// label throws SQLException.
		this.PKTABLE_CAT = rs.getString("PKTABLE_CAT");
		this.PKTABLE_SCHEM = rs.getString("PKTABLE_SCHEM");
		this.PKTABLE_NAME = rs.getString("PKTABLE_NAME");
		this.PKCOLUMN_NAME = rs.getString("PKCOLUMN_NAME");
		this.FKTABLE_CAT = rs.getString("FKTABLE_CAT");
		this.FKTABLE_SCHEM = rs.getString("FKTABLE_SCHEM");
		this.FKTABLE_NAME = rs.getString("FKTABLE_NAME");
		this.FKCOLUMN_NAME = rs.getString("FKCOLUMN_NAME");
		this.FK_NAME = rs.getString("FK_NAME");
		this.PK_NAME = rs.getString("PK_NAME");
		// A key over several columns yields one MetaLink per column, numbered from 1. MetaTable
		// sorts its key lists by this value.
		this.KEY_SEQ = rs.getInt("KEY_SEQ");
		// The update rule, delete rule and deferrability are kept as the raw DatabaseMetaData
		// codes, with no mapping. getInt gives 0 for SQL NULL.
		this.UPDATE_RULE = rs.getInt("UPDATE_RULE");
		this.DELETE_RULE = rs.getInt("DELETE_RULE");
		this.DEFERRABILITY = rs.getInt("DEFERRABILITY");
	}

}

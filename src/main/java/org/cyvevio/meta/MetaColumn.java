package org.cyvevio.meta;

import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MetaColumn implements Serializable {

	private static final long serialVersionUID = -8903322080065516315L;

	/**
	 * таблица (или null, если недоступно)
	 */
	public final String TABLE_CAT;

	/**
	 * таблица схемы (или null, если недоступно)
	 */
	public final String TABLE_SCHEM;

	/**
	 * имя таблицы
	 */
	public final String TABLE_NAME;

	/**
	 * имя столбца
	 */
	public final String COLUMN_NAME;

	/**
	 * SQL тип данных из java.sql.Types
	 */
	public final int DATA_TYPE;

	/**
	 * Зависимое от источника имя типа данных. Для пользовательского типа данных
	 * это полное имя типа.
	 */
	public final String TYPE_NAME;

	/**
	 * <ul>
	 * <li>Для CHAR или VARCHAR - максимальное количество байтов в столбце</li>
	 * <li>Для NUMERIC или DECIMAL - точность</li>
	 * <li>Для типов данных даты / времени - длина в символах строкового
	 * представления</li>
	 * </ul>
	 */
	public final int COLUMN_SIZE;

	/**
	 * Количество десятичных цифр.
	 */
	public final int DECIMAL_DIGITS;

	/**
	 * Допускает ли колонка null
	 * <ul>
	 * <li>RESULT.getInt(NULLABLE) == 0 - false
	 * <li>иначе - true
	 * </ul>
	 */
	public final boolean NULLABLE;

	/**
	 * Комментарий к колонке
	 */
	public final String REMARKS;

	/**
	 * Значение по умолчанию (может быть null)
	 */
	public final String COLUMN_DEF;

	/**
	 * Для типов символьных типов. Максимальное количество байтов в колонке
	 */
	public final int CHAR_OCTET_LENGTH;

	/**
	 * Размещение столбца, начиная с 1
	 */
	public final int ORDINAL_POSITION;

	/**
	 * Всегда ли колонка допускает null
	 * <ul>
	 * <li>NO</li>
	 * </ul>
	 * <strong>ИЛИ</strong>
	 * <ul>
	 * <li>YES</li>
	 * </ul>
	 */
	public final boolean IS_NULLABLE;

	/**
	 * Информация о типе данных
	 */
	private DataTypeInfo dataTypeInfo;

	/**
	 * Загрузка информации из объекта {@link ResultSet}
	 * 
	 * @param rs
	 *            {@link ResultSet}
	 * @throws SQLException
	 */
	public MetaColumn(ResultSet rs) throws SQLException {
		// Reads by the labels of a DatabaseMetaData.getColumns row. A result set missing any of
		// these labels throws SQLException.
		this.TABLE_CAT = rs.getString("TABLE_CAT");
		this.TABLE_SCHEM = rs.getString("TABLE_SCHEM");
		this.TABLE_NAME = rs.getString("TABLE_NAME");
		this.COLUMN_NAME = rs.getString("COLUMN_NAME");
		this.DATA_TYPE = rs.getInt("DATA_TYPE");
		this.TYPE_NAME = rs.getString("TYPE_NAME");
		this.COLUMN_SIZE = rs.getInt("COLUMN_SIZE");
		// getInt returns 0 for SQL NULL, so 0 here can also mean the driver gave no value.
		this.DECIMAL_DIGITS = rs.getInt("DECIMAL_DIGITS");
		// Only code 0 means no nulls. Any other code, including the unknown one, is stored as
		// nullable.
		if (rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls)
			this.NULLABLE = false;
		else
			this.NULLABLE = true;
		this.REMARKS = rs.getString("REMARKS");
		this.COLUMN_DEF = rs.getString("COLUMN_DEF");
		this.CHAR_OCTET_LENGTH = rs.getInt("CHAR_OCTET_LENGTH");
		this.ORDINAL_POSITION = rs.getInt("ORDINAL_POSITION");
		// Only "NO", in any case, gives false; every other text gives true. A SQL NULL here throws
		// NullPointerException.
		if (rs.getString("IS_NULLABLE").equalsIgnoreCase("NO"))
			this.IS_NULLABLE = false;
		else
			this.IS_NULLABLE = true;
	}

	/**
	 * Задаем информациб о типе данных
	 * 
	 * @param dataTypeInfo
	 *            информация
	 */
	public void setDataTypeInfo(DataTypeInfo dataTypeInfo) {
		// The constructor never sets this, so it stays null until set here.
		this.dataTypeInfo = dataTypeInfo;
	}

	/**
	 * Получить информацию о типе данных
	 * 
	 * @return информациб о типе данных
	 */
	public DataTypeInfo getDataTypeInfo() {
		return dataTypeInfo;
	}

}

package org.cyvevio.meta;

import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Информация о типе данных, одна строка DatabaseMetaData.getTypeInfo
 * <li>TYPE_NAME</li> <li>DATA_TYPE</li> <li>PRECISION</li>
 * <li>LITERAL_PREFIX</li> <li>LITERAL_SUFFIX</li> <li>CREATE_PARAMS</li>
 * <li>NULLABLE</li> <li>CASE_SENSITIVE</li> <li>SEARCHABLE</li>
 * <li>UNSIGNED_ATTRIBUTE</li> <li>FIXED_PREC_SCALE</li>
 * <li>AUTO_INCREMENT</li> <li>LOCAL_TYPE_NAME</li> <li>MINIMUM_SCALE</li>
 * <li>MAXIMUM_SCALE</li> <li>NUM_PREC_RADIX</li>
 * 
 */
public class DataTypeInfo implements Serializable {

	private static final long serialVersionUID = 4170548733560934112L;

	/**
	 * Имя типа данных
	 */
	public final String TYPE_NAME;

	/**
	 * SQL тип данных из java.sql.Types
	 */
	public final int DATA_TYPE;

	/**
	 * Максимальная точность
	 */
	public final int PRECISION;

	/**
	 * Префикс литерала (может быть null)
	 */
	public final String LITERAL_PREFIX;

	/**
	 * Суффикс литерала (может быть null)
	 */
	public final String LITERAL_SUFFIX;

	/**
	 * Параметры, используемые при создании типа (может быть null)
	 */
	public final String CREATE_PARAMS;

	/**
	 * Допускает ли тип null
	 * <ul>
	 * <li>RESULT.getInt(NULLABLE) == 0 - false
	 * <li>иначе - true
	 * </ul>
	 */
	public final boolean NULLABLE;

	/**
	 * Чувствителен ли тип к регистру
	 */
	public final boolean CASE_SENSITIVE;

	/**
	 * Можно ли использовать тип в WHERE (код из DatabaseMetaData)
	 */
	public final int SEARCHABLE;

	/**
	 * Беззнаковый ли тип
	 */
	public final boolean UNSIGNED_ATTRIBUTE;

	/**
	 * Может ли тип быть денежным значением
	 */
	public final boolean FIXED_PREC_SCALE;

	/**
	 * Может ли тип быть автоинкрементным
	 */
	public final boolean AUTO_INCREMENT;

	/**
	 * Локализованное имя типа (может быть null)
	 */
	public final String LOCAL_TYPE_NAME;

	/**
	 * Минимальный масштаб
	 */
	public final int MINIMUM_SCALE;

	/**
	 * Максимальный масштаб
	 */
	public final int MAXIMUM_SCALE;

	/**
	 * Основание системы счисления, обычно 2 или 10
	 */
	public final int NUM_PREC_RADIX;

	/**
	 * Загрузка информации из объекта {@link ResultSet}
	 * 
	 * @param rs
	 *            {@link ResultSet}
	 * @throws SQLException
	 */
	public DataTypeInfo(ResultSet rs) throws SQLException {
		// Reads by the labels of a DatabaseMetaData.getTypeInfo row. The unused SQL_DATA_TYPE and
		// SQL_DATETIME_SUB columns are not read.
		this.TYPE_NAME = rs.getString("TYPE_NAME");
		this.DATA_TYPE = rs.getInt("DATA_TYPE");
		this.PRECISION = rs.getInt("PRECISION");
		this.LITERAL_PREFIX = rs.getString("LITERAL_PREFIX");
		this.LITERAL_SUFFIX = rs.getString("LITERAL_SUFFIX");
		this.CREATE_PARAMS = rs.getString("CREATE_PARAMS");
		// Only code 0 means no nulls, as in MetaColumn.
		if (rs.getInt("NULLABLE") == DatabaseMetaData.typeNoNulls)
			this.NULLABLE = false;
		else
			this.NULLABLE = true;
		this.CASE_SENSITIVE = rs.getBoolean("CASE_SENSITIVE");
		this.SEARCHABLE = rs.getInt("SEARCHABLE");
		this.UNSIGNED_ATTRIBUTE = rs.getBoolean("UNSIGNED_ATTRIBUTE");
		this.FIXED_PREC_SCALE = rs.getBoolean("FIXED_PREC_SCALE");
		this.AUTO_INCREMENT = rs.getBoolean("AUTO_INCREMENT");
		this.LOCAL_TYPE_NAME = rs.getString("LOCAL_TYPE_NAME");
		this.MINIMUM_SCALE = rs.getInt("MINIMUM_SCALE");
		this.MAXIMUM_SCALE = rs.getInt("MAXIMUM_SCALE");
		this.NUM_PREC_RADIX = rs.getInt("NUM_PREC_RADIX");
	}

}

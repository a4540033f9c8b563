/*
 * Builds MySQL statements on top of the shared snippet builder. It turns attribute types into
 * MySQL column definitions for table creation and checks existing columns against those types. It
 * also uses MySQL's MODIFY COLUMN and DELETE FROM forms. buildColumnClause and equalType must
 * agree, so changing a type in one needs the same change in the other.
 */
package org.cyvevio.db.mysql;

import java.text.MessageFormat;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.bundle.attribute.PersistReferenceAttribute;
import org.cyvevio.exception.BuildClauseException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.SnipBuilder;
import org.cyvevio.inface.ISnipBuilder;
import org.cyvevio.meta.Column;
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.SnipUtils;

/**
 * Mysql запросы 
 * 
 *
 */
public class MysqlSnipBuilder extends SnipBuilder{

	public MysqlSnipBuilder() {
		super("mysql");
		/*ALTER table name modify column column_name newDataType*/
		ALTER_TABLE_CHANGE = "ALTER TABLE {0} MODIFY COLUMN {1}";
		// {0} is the table name and {1} is the WHERE text that buildDelete fills in.
		DELETE_FROM = "DELETE  FROM {0} {1}";

	}

	@Override
	public ISnipBuilder copy() {
		return new MysqlSnipBuilder();
	}

	@Override
	public String getCaseSensitiveTableName(EntityBundle bundle) {
		// The table name is returned exactly as stored in the bundle, with no case change or
		// quoting.
		return bundle.getTableName();
	}
	
	/**
	 * Собирает часть: имя колонки, имя типа по маппингу и длину, если требуется.
	 */
	@Override
	protected String buildColumnClause(DataSnip dataSnip, PersistAttribute attribute) {
		String typeStr = "";
		String size = "";
		DBType type;
		// A reference column takes its type and length from the id attribute of the dataSnip's
		// bundle, not from the attribute itself.
		if(attribute instanceof PersistReferenceAttribute){
			type = dataSnip.getBundle().getId().getType();
			size = buildDataLength(dataSnip.getBundle().getId().getScale(), dataSnip.getBundle().getId().getPrecision());
		}else{
			type  = attribute.getType();
			size = buildDataLength(attribute.getScale(), attribute.getPrecision());
		}
		switch (type) {
			case STRING:
				typeStr = "VARCHAR";
				/*если строка не указана длина по умолчанию*/
				if(size.length() == 0){
					size = new StringBuilder("(").append(defaultStringLength).append(")").toString(); 
				}
				break;
			case LONG:
				typeStr = "BIGINT";
				size = "";
				break;
			case BIGDECIMAL:
				typeStr = "DOUBLE";
				// The declared scale and precision are discarded, so every BIGDECIMAL becomes
				// DOUBLE(22,2).
				size = "(22,2)";
				break;
			case TIMESTAMP:
				typeStr = "TIMESTAMP";
				if(size.length() == 0){
					/*если длинна не указана ничего не ставим*/
					size = "";
				}
				break;
			case BOOLEAN:
				typeStr = "BOOLEAN";
				size = "";
				break;
			case BLOB:
				typeStr = "MEDIUMBLOB";
				size = "";
				break;
			case CLOB:
				typeStr = "MEDIUMTEXT";
				size = "";
				break;
			case INT:
				typeStr = "INT";
				size = "";
				break;
			case CHAR:
				typeStr = "CHAR";
				if(size.length() == 0){
					size = new StringBuilder("(").append(defaultStringLength).append(")").toString(); 
				}
				break;
		}
		// For example, a nullable STRING named title with no declared length yields " title
		// VARCHAR (" + defaultStringLength + ")" followed by the NN suffix.
		return new StringBuilder(String.valueOf(SnipUtils.SP))
				.append(attribute.getColumnName())
				.append(SnipUtils.SP)
				.append(typeStr)
				.append(SnipUtils.SP)
				.append(size)
				.append(attribute.getNullable() ? SnipUtils.NN : SnipUtils.NOT_NULL).toString();
	}

	@Override
	public boolean equalType(PersistAttribute attribute, Column column) {
		boolean result = false;
		// Size stays checked for STRING, BLOB, CLOB and CHAR; every other type clears this flag.
		boolean scaled = true;
		switch (attribute.getType()) {
			case STRING:
				result = "VARCHAR".equalsIgnoreCase(column.dataTypeName);
				break;
			case LONG:result = "BIGINT".equalsIgnoreCase(column.dataTypeName);
				scaled = false;
				break;
			case BIGDECIMAL:
				result = "DOUBLE".equalsIgnoreCase(column.dataTypeName);
				// Created as DOUBLE(22,2) whatever the attribute declares, so its size is not compared.
				scaled = false;
				break;
			case TIMESTAMP:
				// A TIMESTAMP attribute matches either a DATE column or a TIMESTAMP column.
				result = ("DATE".equalsIgnoreCase(column.dataTypeName) || "TIMESTAMP".equalsIgnoreCase(column.dataTypeName));
				scaled = false;
				break;
			case BOOLEAN:
				// MySQL reports BOOLEAN columns as TINYINT(1), so TINYINT or BIT counts as a
				// match; the MariaDB driver reports them as BOOLEAN.
				result = "TINYINT".equalsIgnoreCase(column.dataTypeName) ||
						"BIT".equalsIgnoreCase(column.dataTypeName) ||
						"BOOLEAN".equalsIgnoreCase(column.dataTypeName);
				scaled = false;
				break;
			case BLOB:
				result = "MEDIUMBLOB".equalsIgnoreCase(column.dataTypeName);
				break;
			case CLOB:
				result = "MEDIUMTEXT".equalsIgnoreCase(column.dataTypeName);
				break;
			case INT:
				result = "INT".equalsIgnoreCase(column.dataTypeName);
				scaled = false;
				break;
			case CHAR:
				result = "CHAR".equalsIgnoreCase(column.dataTypeName);
				break;
		}
		// The type match and whether size matters both pass to checkScale, which returns the final
		// answer.
		result = checkScale(attribute, column, result, scaled);
		return result;
	}

	@Override
	public String buildDelete(DataSnip dataSnip) throws EntityNotMappedException, BuildClauseException {
		// This is called before where is read, because where's text is used as {1} in DELETE_FROM.
		buildWhereClause(dataSnip);
		return MessageFormat.format(DELETE_FROM, getCaseSensitiveTableName(dataSnip.getBundle()), where.toString());
	}
}

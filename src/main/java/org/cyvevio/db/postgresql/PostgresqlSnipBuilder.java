/*
 * Produces PostgreSQL DDL fragments and paging for the SnipBuilder framework. Attribute types map
 * to varchar, bigint, decimal, timestamp, boolean, bytea, text, integer and char. equalType
 * compares against the internal names the driver reports, such as int8, int4, bool and bpchar, and
 * buildMetaColumnClause rebuilds a column definition from reported metadata. Column type changes
 * reuse buildColumnClause output. Paging appends OFFSET and LIMIT placeholders whose values
 * managePageParams adds in the same order.
 */
package org.cyvevio.db.postgresql;

import java.text.MessageFormat;
import java.util.List;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.bundle.attribute.PersistReferenceAttribute;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.impl.SnipBuilder;
import org.cyvevio.inface.ISnipBuilder;
import org.cyvevio.meta.Column;
import org.cyvevio.meta.MetaColumn;
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.SnipUtils;
import org.cyvevio.utils.policy.SnipType;

public class PostgresqlSnipBuilder extends SnipBuilder {

	public PostgresqlSnipBuilder() {
		super("postgresql");
	}

	@Override
	public ISnipBuilder copy() {
		return new PostgresqlSnipBuilder();
	}

	@Override
	public String managePage(DataSnip dataSnip, String sqlClause) {
		// A fetch size of 0 or less leaves the query unpaged. For fromRow 20 and fetchSize 10, the
		// values 20 and 10 are bound, returning rows 21 to 30.
		if (dataSnip.getFetchSize() > 0) {
			managePageParams(dataSnip, params);
			return new StringBuilder(String.valueOf(sqlClause)).append(" OFFSET  ? LIMIT ? ").toString();
		}
		return sqlClause;
	}

	@Override
	public void managePageParams(DataSnip dataSnip, List<Object> params) {
		// The order must match the placeholders: OFFSET first, then LIMIT.
		params.add(Long.valueOf(dataSnip.getFromRow()));
		params.add(Long.valueOf(dataSnip.getFetchSize()));
	}

	@Override
	public String getCaseSensitiveTableName(EntityBundle bundle) {
		// PostgreSQL folds unquoted identifiers to lower case, so catalog lookups must use the
		// lower-case name.
		return bundle.getTableName().toLowerCase();
	}

	@Override
	protected String buildColumnClause(DataSnip dataSnip, PersistAttribute persistAttribute) {
		String typeStr = "";
		String size = "";
		DBType dbType;
		// A reference column takes the type and size of the id of the snip's bundle.
		if (persistAttribute instanceof PersistReferenceAttribute) {
			dbType = dataSnip.getBundle().getId().getType();
			size = buildDataLength(dataSnip.getBundle().getId().getScale(),
					dataSnip.getBundle().getId().getPrecision());
		} else {
			dbType = persistAttribute.getType();
			size = buildDataLength(persistAttribute.getScale(), persistAttribute.getPrecision());
		}
		switch (dbType) {
		case STRING:
			typeStr = "varchar";
			if (size.length() == 0) {
				size = "(" + defaultStringLength + ")";
			}
			break;
		// bigint, boolean and integer take no length, so any declared size is dropped; decimal is
		// always (22,2).
		case LONG:
			typeStr = "bigint";
			size = "";
			break;
		case BIGDECIMAL:
			typeStr = "decimal";
			size = "(22,2)";
			break;
		case TIMESTAMP:
			typeStr = "timestamp";
			if (size.length() == 0) {
				size = "";
			}
			break;
		case BOOLEAN:
			typeStr = "boolean";
			size = "";
			break;
		case BLOB:
			typeStr = "bytea";
			// bytea and text take no length, so any declared size is dropped.
			size = "";
			break;
		case CLOB:
			typeStr = "text";
			size = "";
			break;
		case INT:
			typeStr = "integer";
			size = "";
			break;
		case CHAR:
			typeStr = "char";
			if (size.length() == 0) {
				size = "(" + defaultStringLength + ")";
			}
			break;
		default:
			break;
		}

		return SnipUtils.SP + persistAttribute.getColumnName() + SnipUtils.SP + typeStr + SnipUtils.SP + size
				+ (((persistAttribute.getNullable())) ? SnipUtils.NN : SnipUtils.NOT_NULL);
	}

	@Override
	public Snip buildUpdateColumnSnip(String entity, PersistAttribute attr) throws EntityNotMappedException {
		EntityBundle bundle = EntityMapper.getBundle(entity);
		DataSnip dSnip = DataSnip.create(entity);
		dSnip.setBundle(bundle);
		// PostgreSQL changes a type with ALTER COLUMN name TYPE type: the clause after the column
		// name, without NOT NULL.
		String type = buildColumnClause(dSnip, attr).substring(attr.getColumnName().length() + 1)
				.replace(SnipUtils.NOT_NULL, SnipUtils.NN);
		// Cutting column name length + 1 removes the leading SnipUtils.SP and the name only when
		// SP is one character. NOT NULL is swapped for SnipUtils.NN so the ALTER carries only the
		// type. Example: a STRING column named code gives code TYPE followed by varchar and its
		// size.
		return new Snip(SnipType.EXECUTE,
				MessageFormat.format(ALTER_TABLE_CHANGE, bundle.getTableName(), attr.getColumnName() + " TYPE" + type), null);
	}

	@Override
	public boolean equalType(PersistAttribute persistAttribute, Column meta) {
		boolean equal = false;
		boolean compareScale = true;
		// PostgreSQL reports its internal type names here, for example int8 for bigint, int4 for
		// integer, bool for boolean and bpchar for char. STRING, BOOLEAN and CHAR also have their
		// size compared by checkScale, and an unmapped type starts as no match.
		switch (persistAttribute.getType()) {
		case STRING:
			equal = "varchar".equalsIgnoreCase(meta.dataTypeName);
			break;
		case LONG:
			equal = "int8".equalsIgnoreCase(meta.dataTypeName);
			compareScale = false;
			break;
		case BIGDECIMAL:
			equal = "numeric".equalsIgnoreCase(meta.dataTypeName);
			// Created as decimal(22,2) whatever the attribute declares, so its size is not compared.
			compareScale = false;
			break;
		case TIMESTAMP:
			equal = "timestamp".equalsIgnoreCase(meta.dataTypeName);
			compareScale = false;
			break;
		case BOOLEAN:
			equal = "bool".equalsIgnoreCase(meta.dataTypeName);
			break;
		case BLOB:
			equal = "bytea".equalsIgnoreCase(meta.dataTypeName);
			compareScale = false;
			break;
		case CLOB:
			equal = "text".equalsIgnoreCase(meta.dataTypeName);
			compareScale = false;
			break;
		case INT:
			equal = "int4".equalsIgnoreCase(meta.dataTypeName);
			compareScale = false;
			break;
		case CHAR:
			equal = "bpchar".equalsIgnoreCase(meta.dataTypeName);
			break;
		default:
			break;
		}
		equal = checkScale(persistAttribute, meta, equal, compareScale);
		return equal;
	}

	@Override
	public String buildMetaColumnClause(MetaColumn column) {
		String typeStr = column.TYPE_NAME;
		String size = "";
		// numeric, decimal and double get a fixed (22,2), and bool is renamed BOOLEAN. Every other
		// type keeps its reported name, and types not listed below get no size.
		if ("numeric".equalsIgnoreCase(column.TYPE_NAME) || 
				"decimal".equalsIgnoreCase(column.TYPE_NAME)|| 
				"double".equalsIgnoreCase(column.TYPE_NAME)) {
			size = "(22,2)";
		}
		else if ("bool".equalsIgnoreCase(column.TYPE_NAME)) {
			typeStr = "BOOLEAN";
		}

		else if ("varchar".equalsIgnoreCase(column.TYPE_NAME) || "char".equalsIgnoreCase(column.TYPE_NAME)) {
			// A reported size of 0 falls back to the default string length. A varchar without a
			// length is reported with the largest int size and is rebuilt without one.
			if (column.COLUMN_SIZE == 0) {
				size = "(" + defaultStringLength + ")";
			} else if (column.COLUMN_SIZE != Integer.MAX_VALUE) {
				size = buildDataLength(column.COLUMN_SIZE, column.DECIMAL_DIGITS);
			}
		}

		else if ("bpchar".equalsIgnoreCase(column.TYPE_NAME)) {
			// A bpchar column keeps its exact reported length, so COLUMN_SIZE 10 gives (10); a
			// size of 0 leaves it without one.
			if (column.COLUMN_SIZE != 0) {
				size = "(" + column.COLUMN_SIZE + ")";
			}
		}

		else if ("text".equalsIgnoreCase(column.TYPE_NAME)) {
			// text takes no length, whatever size was reported.
			size = "";
		}
		// Nullable columns end with SnipUtils.NN and the rest with NOT NULL, as in
		// buildColumnClause.
		return SnipUtils.SP + column.COLUMN_NAME + SnipUtils.SP + typeStr + SnipUtils.SP + size
				+ (((column.IS_NULLABLE)) ? SnipUtils.NN : SnipUtils.NOT_NULL);
	}

}

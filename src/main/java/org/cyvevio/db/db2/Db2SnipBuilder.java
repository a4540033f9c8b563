package org.cyvevio.db.db2;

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
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.SnipUtils;
import org.cyvevio.utils.policy.SnipType;

public class Db2SnipBuilder extends SnipBuilder {

	public Db2SnipBuilder() {
		super("db2");
	}

	@Override
	public ISnipBuilder copy() {
		return new Db2SnipBuilder();
	}

	@Override
	public String managePage(DataSnip dataSnip, String sql) {
		if (dataSnip.getFetchSize() > 0) {
			// The two bounds are appended before the rewritten SQL is returned, matching the two
			// placeholders.
			managePageParams(dataSnip, params);
			// The first " FROM " is the select's own: a column name holds no space. Rows are
			// numbered in id-column order so pages stay stable.
			sql = sql.replaceFirst(" FROM ", " , rownumber()  OVER(ORDER BY " + dataSnip.getBundle().getId().getColumnName() + ") AS ROW_NEXT  FROM ");
			return "SELECT * FROM  (" + sql + ") X WHERE X.ROW_NEXT BETWEEN  ?  AND  ?";
		}

		return sql;
	}

	@Override
	public void managePageParams(DataSnip dataSnip, List<Object> params) {
		params.add(dataSnip.getFromRow() + 1);
		// Bounds are inclusive and fromRow is a zero-based offset. For example, fromRow 0 and
		// fetchSize 10 give rows 1 to 10.
		params.add(dataSnip.getFromRow() + dataSnip.getFetchSize());
	}

	@Override
	protected String buildColumnClause(DataSnip dataSnip, PersistAttribute attr) {
		String type = "";
		String len = "";
		DBType dbType;
		if (attr instanceof PersistReferenceAttribute) {
			// A reference column takes the type and length of this snip's own bundle id.
			dbType = dataSnip.getBundle().getId().getType();
			len = buildDataLength(dataSnip.getBundle().getId().getScale(), dataSnip.getBundle().getId().getPrecision());
		} else {
			dbType = attr.getType();
			len = buildDataLength(attr.getScale(), attr.getPrecision());
		}
		switch (dbType) {
		case STRING:
			type = "VARCHAR";
			if (len.length() == 0) {
				len = "(255)";
			}
			break;
		case LONG:
			type = "BIGINT";
			// BIGINT takes no length, so any computed length is dropped.
			len = "";
			break;
		case CHAR:
			type = SnipUtils.CHAR;
			if (len.length() == 0) {
				len = "(255)";
			}
			break;
		case BLOB:
			type = "BLOB";
			if (len != null && len.length() > 0) {
				// The length, in bytes, is written with LOGGED COMPACT options. With no length
				// the default is 1 M.
				len = len + "   LOGGED  COMPACT ";
			} else {
				len = "(1 M )   LOGGED  COMPACT ";
			}
			break;
		case CLOB:
			type = "CLOB";
			break;
		case BOOLEAN:
			type = "SMALLINT";
			len = "";
			break;
		case INT:
			type = "INTEGER";
			len = "";
			break;
		// TIMESTAMP keeps whatever length buildDataLength produced.
		case TIMESTAMP:
			type = "TIMESTAMP";
			break;
		case BIGDECIMAL:
			type = "DECIMAL";
			// DECIMAL is always (22,2), whatever scale or precision the attribute declares.
			len = "(22,2)";
			break;
		default:
			break;
		}
		return SnipUtils.SP + attr.getColumnName() + SnipUtils.SP + type + SnipUtils.SP + len + (attr.getNullable() ? SnipUtils.NN : SnipUtils.NOT_NULL);
	}

	@Override
	public boolean equalType(PersistAttribute attr, Column column) {
		boolean eql = false;
		// The compareScale flag goes to checkScale with the name match. It is false for TIMESTAMP, LONG
		// and INT, but stays true for BOOLEAN here.
		boolean compareScale = true;
		switch (attr.getType()) {
		case STRING:
			eql = "VARCHAR".equalsIgnoreCase(column.dataTypeName);
			break;
		case TIMESTAMP:
			// A TIMESTAMP attribute matches either a DATE or a TIMESTAMP column.
			eql = "DATE".equalsIgnoreCase(column.dataTypeName) || "TIMESTAMP".equalsIgnoreCase(column.dataTypeName);
			compareScale = false;
			break;
		case LONG:
			eql = "BIGINT".equalsIgnoreCase(column.dataTypeName);
			compareScale = false;
			break;
		case BIGDECIMAL:
			eql = "DECIMAL".equalsIgnoreCase(column.dataTypeName);
			break;
		case BLOB:
			eql = "BLOB".equalsIgnoreCase(column.dataTypeName);
			break;
		case CLOB:
			eql = "CLOB".equalsIgnoreCase(column.dataTypeName);
			break;
		case INT:
			eql = "INTEGER".equalsIgnoreCase(column.dataTypeName);
			compareScale = false;
			break;
		case BOOLEAN:
			eql = "SMALLINT".equalsIgnoreCase(column.dataTypeName);
			break;
		case CHAR:
			eql = "CHAR".equalsIgnoreCase(column.dataTypeName);
			break;
		default:
			break;
		}
		eql = checkScale(attr, column, eql, compareScale);
		return eql;
	}

	@Override
	public Snip buildUpdateColumnSnip(String entity, PersistAttribute attribute) throws EntityNotMappedException {
		// The entity must be mapped, or EntityNotMappedException is thrown.
		EntityBundle bundle = EntityMapper.getBundle(entity);
		initBuilders();
		return new Snip(SnipType.EXECUTE, MessageFormat.format(ALTER_TABLE_CHANGE, bundle.getTableName(), buildDB2ColumnClause(bundle, attribute)), null);
	}

	/**
	 * Builds a column clause of the form "COLUMN SET DATA TYPE TYPE(SIZE)" for altering a column.
	 */
	private String buildDB2ColumnClause(EntityBundle bundle, PersistAttribute attr) {
		String type = "";
		String len = "";
		DBType dbType;
		if (attr instanceof PersistReferenceAttribute) {
			dbType = bundle.getId().getType();
			len = buildDataLength(bundle.getId().getScale(), bundle.getId().getPrecision());
		} else {
			dbType = attr.getType();
			len = buildDataLength(attr.getScale(), attr.getPrecision());
		}
		switch (dbType) {
		case STRING:
			type = "VARCHAR";
			if (len.length() == 0) {
				len = "(255)";
			}
			break;
		case LONG:
			type = "BIGINT";
			len = "";
			break;
		case CHAR:
			type = SnipUtils.CHAR;
			if (len.length() == 0) {
				len = "(255)";
			}
			break;
		case BLOB:
			type = "BLOB";
			if (len != null && len.length() > 0) {
				len = len + "   LOGGED  COMPACT ";
			} else {
				len = "(1 M )   LOGGED  COMPACT ";
			}
			break;
		case CLOB:
			type = "CLOB";
			break;
		case BOOLEAN:
			type = "SMALLINT";
			len = "";
			break;
		case INT:
			type = "INTEGER";
			len = "";
			break;
		case TIMESTAMP:
			type = "TIMESTAMP";
			break;
		case BIGDECIMAL:
			type = "DECIMAL";
			len = "(22,2)";
			break;
		default:
			break;
		}
		// Same type mapping as buildColumnClause, but in SET DATA TYPE form, which takes no
		// nullability: the column keeps its own.
		return SnipUtils.SP + attr.getColumnName() + SnipUtils.SP + "SET DATA TYPE" + SnipUtils.SP + type + SnipUtils.SP + len;
	}

}

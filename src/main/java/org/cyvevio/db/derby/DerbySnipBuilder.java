/*
 * Generates Derby SQL for the shared SnipBuilder: OFFSET/FETCH paging and its bound parameters,
 * column definitions for creating tables, SET DATA TYPE clauses for altering columns, and a check
 * of whether an existing column's type fits an attribute. For a reference attribute, the column
 * builders take the type and size of the bundle's id attribute instead of its own.
 */
package org.cyvevio.db.derby;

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

public class DerbySnipBuilder extends SnipBuilder {

	/**
	 * Registers under the same id that DerbyConnector.getContextId returns.
	 */
	public DerbySnipBuilder() {
		super("derby");
	}

	@Override
	public ISnipBuilder copy() {
		return new DerbySnipBuilder();
	}

	@Override
	public String managePage(DataSnip dataSnip, String sql) {
		// A fetch size of zero or less means no paging: the SQL comes back unchanged and no
		// parameters are added.
		if (dataSnip.getFetchSize() > 0) {
			// OFFSET and FETCH apply after ORDER BY, so pages follow the requested order.
			managePageParams(dataSnip, params);
			// The placeholders take, in order, the offset and then the fetch size that were just
			// added.
			return sql + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
		}
		return sql;
	}

	@Override
	public void managePageParams(DataSnip dataSnip, List<Object> params) {
		// fromRow is a zero-based offset. For example, fromRow 20 and fetchSize 10 give rows 21
		// to 30.
		params.add(dataSnip.getFromRow());
		params.add(dataSnip.getFetchSize());
	}

	@Override
	public boolean equalType(PersistAttribute attr, Column column) {
		boolean eql = false;
		boolean compareScale = true;
		switch (attr.getType()) {
		case STRING:
			eql = "VARCHAR".equalsIgnoreCase(column.dataTypeName);
			break;
		case TIMESTAMP:
			eql = "DATE".equalsIgnoreCase(column.dataTypeName) || "TIMESTAMP".equalsIgnoreCase(column.dataTypeName);
			// The compareScale flag goes to checkScale. It is false for TIMESTAMP, LONG, INT and BOOLEAN.
			compareScale = false;
			break;
		case LONG:
			eql = "BIGINT".equalsIgnoreCase(column.dataTypeName);
			compareScale = false;
			break;
		case BIGDECIMAL:
			eql = "DECIMAL".equalsIgnoreCase(column.dataTypeName);
			// Created as DECIMAL(22,2) whatever the attribute declares, so its size is not compared.
			compareScale = false;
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
		case CHAR:
			eql = "CHAR".equalsIgnoreCase(column.dataTypeName);
			break;
		case BOOLEAN:
			eql = "SMALLINT".equalsIgnoreCase(column.dataTypeName);
			compareScale = false;
			break;
		default:
			break;
		}
		// The final answer comes from checkScale, which gets both the name match and the flag.
		eql = checkScale(attr, column, eql, compareScale);
		return eql;
	}

	@Override
	public Snip buildUpdateColumnSnip(String entity, PersistAttribute attribute) throws EntityNotMappedException {
		EntityBundle bundle = EntityMapper.getBundle(entity);
		initBuilders();
		return new Snip(SnipType.EXECUTE, MessageFormat.format(ALTER_TABLE_CHANGE, bundle.getTableName(), buildDerbyColumnClause(bundle, attribute)), null);
	}

	@Override
	protected String buildColumnClause(DataSnip dataSnip, PersistAttribute attr) {
		String type = "";
		String len = "";
		DBType dbType;
		if (attr instanceof PersistReferenceAttribute) {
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
				// For example, a STRING attribute with no size gets length (32672).
				len = "(32672)";
			}
			break;
		case LONG:
			type = "BIGINT";
			// Integer types take no length, even if the attribute declares one.
			len = "";
			break;
		case CHAR:
			type = SnipUtils.CHAR;
			if (len.length() == 0) {
				len = "(254)";
			}
			break;
		case BLOB:
			type = "BLOB";
			if (len.length() == 0) {
				len = "(2147483647)";
			}
			break;
		case CLOB:
			type = "CLOB";
			if (len.length() == 0) {
				len = "(2147483647)";
			}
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
			// Derby TIMESTAMP takes no length.
			len = "";
			break;
		case BIGDECIMAL:
			type = "DECIMAL";
			// The attribute's own scale and precision are dropped here.
			len = "(22,2)";
			break;
		default:
			break;
		}
		return SnipUtils.SP + attr.getColumnName() + SnipUtils.SP + type + SnipUtils.SP + len + (attr.getNullable() ? SnipUtils.NN : SnipUtils.NOT_NULL);
	}

	/**
	 * Uses the same mapping as buildColumnClause but omits nullability. VARCHAR and CHAR fall back
	 * to 255 rather than 32672 and 254, and TIMESTAMP keeps any length that buildDataLength gave.
	 */
	private String buildDerbyColumnClause(EntityBundle bundle, PersistAttribute attr) {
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
			if (len.length() == 0) {
				len = "(2147483647)";
			}
			break;
		case CLOB:
			type = "CLOB";
			if (len.length() == 0) {
				len = "(2147483647)";
			}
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
		// SET DATA TYPE leaves the column's null constraint as it was.
		return SnipUtils.SP + attr.getColumnName() + SnipUtils.SP + "SET DATA TYPE" + SnipUtils.SP + type + SnipUtils.SP + len;
	}

}

/*
 * Turns entity attributes into Oracle DDL fragments and queries. Column definitions map each
 * DBType to VARCHAR2, NUMBER, DATE, CHAR, BLOB or CLOB with a size, and equalType checks an
 * existing column's reported type against that mapping. managePage wraps a select in ROWNUM
 * filters for paging. The constructor swaps in Oracle templates for adding a primary key and
 * modifying a column, and copy returns a fresh builder with the same setup.
 */
package org.cyvevio.db.oracle;

import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.bundle.attribute.PersistReferenceAttribute;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.SnipBuilder;
import org.cyvevio.inface.ISnipBuilder;
import org.cyvevio.meta.Column;
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.SnipUtils;

public class OracleSnipBuilder extends SnipBuilder {
	protected String VARCHAR2 = "VARCHAR2";
	protected String DATE = "DATE";

	public OracleSnipBuilder() {
		super("oracle");
		// Placeholders {0} and {3} take the table and the key column list; ALTER_TABLE_CHANGE
		// takes the table and a full column clause after MODIFY.
		ALTER_TABLE = "ALTER TABLE {0} ADD CONSTRAINT PK_{1}_{2} PRIMARY KEY ({3}) USING INDEX";
		ALTER_TABLE_CHANGE = "ALTER TABLE {0} MODIFY {1}";

	}

	@Override
	public ISnipBuilder copy() {
		return new OracleSnipBuilder();
	}

	@Override
	protected String buildColumnClause(DataSnip dataSnip, PersistAttribute persistAttribute) {
		String typeStr = "";
		String size = "";
		DBType dbType;
		// A reference column is typed and sized like the id of the snip's bundle rather than by
		// its own settings.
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
			typeStr = VARCHAR2;
			if (size.length() == 0) {
				size = "(" + defaultStringLength + ")";
			}
			break;
		// Numeric kinds use fixed NUMBER sizes that override any declared size: LONG 22 digits,
		// BIGDECIMAL 22 with 2 decimals, BOOLEAN 1 and INT 14.
		case LONG:
			typeStr = SnipUtils.NUMBER;
			size = "(22)";
			break;
		case BIGDECIMAL:
			typeStr = SnipUtils.NUMBER;
			size = "(22,2)";
			break;
		case TIMESTAMP:
			typeStr = DATE;
			break;
		case BOOLEAN:
			typeStr = SnipUtils.NUMBER;
			size = "(1)";
			break;
		case BLOB:
			typeStr = SnipUtils.BLOB;
			break;
		case CLOB:
			typeStr = SnipUtils.CLOB;
			break;
		case INT:
			typeStr = SnipUtils.NUMBER;
			size = "(14)";
			break;
		case CHAR:
			typeStr = SnipUtils.CHAR;
			if (size.length() == 0) {
				size = "(" + defaultStringLength + ")";
			}
			break;
		default:
			break;
		}

		// Parts are joined with SnipUtils.SP. A nullable attribute gets SnipUtils.NN and others
		// get NOT NULL; an unmapped type leaves the type text empty.
		return SnipUtils.SP + persistAttribute.getColumnName() + SnipUtils.SP + typeStr + SnipUtils.SP + size
				+ (((persistAttribute.getNullable())) ? SnipUtils.NN : SnipUtils.NOT_NULL);
	}

	@Override
	public boolean equalType(PersistAttribute persistAttribute, Column meta) {
		boolean equal = false;
		boolean compareScale = true;
		// TIMESTAMP columns match either DATE or TIMESTAMP. LONG, INT and TIMESTAMP skip the size
		// comparison in checkScale, and an unmapped type starts as no match.
		switch (persistAttribute.getType()) {
		case STRING:
			equal = VARCHAR2.equalsIgnoreCase(meta.dataTypeName);
			break;
		case LONG:
			equal = SnipUtils.NUMBER.equalsIgnoreCase(meta.dataTypeName);
			compareScale = false;
			break;
		case BIGDECIMAL:
			equal = SnipUtils.NUMBER.equalsIgnoreCase(meta.dataTypeName);
			break;
		case TIMESTAMP:
			equal = DATE.equalsIgnoreCase(meta.dataTypeName) || "TIMESTAMP".equalsIgnoreCase(meta.dataTypeName);
			compareScale = false;
			break;
		case BOOLEAN:
			equal = SnipUtils.NUMBER.equalsIgnoreCase(meta.dataTypeName);
			break;
		case BLOB:
			equal = SnipUtils.BLOB.equalsIgnoreCase(meta.dataTypeName);
			break;
		case CLOB:
			equal = SnipUtils.CLOB.equalsIgnoreCase(meta.dataTypeName);
			break;
		case INT:
			equal = SnipUtils.NUMBER.equalsIgnoreCase(meta.dataTypeName);
			compareScale = false;
			break;
		case CHAR:
			equal = SnipUtils.CHAR.equalsIgnoreCase(meta.dataTypeName);
			break;
		default:
			break;
		}
		equal = checkScale(persistAttribute, meta, equal, compareScale);
		return equal;
	}

	/**
	 * No separate primary index is built here; the key constraint template set in the constructor
	 * carries USING INDEX.
	 */
	@Override
	protected void buildPrimaryIndex(DataSnip dataSnip) {
	}

	@Override
	public String managePage(DataSnip dataSnip, String sqlClause) {
		// A fetch size of 0 leaves the query unpaged. For fromRow 20 and fetchSize 10, the inner
		// filter is rownum < 31 and the outer one is rnum > 20, giving rows 21 to 30.
		if (dataSnip.getFetchSize() == 0) {
			return sqlClause;
		}
		// wraps the query so that only rows fromRow+1 .. fromRow+fetchSize are returned
		return new StringBuilder("select * from ( ").append("select p.*, rownum rnum from (").append(sqlClause)
				.append(") p where rownum < ")
				.append(dataSnip.getFromRow() + 1 + dataSnip.getFetchSize()).append(" ) where rnum >  ")
				.append(dataSnip.getFromRow()).toString();
	}
}

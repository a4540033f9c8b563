/*
 * Adapts the shared snippet builder to H2. Paging appends LIMIT and OFFSET placeholders to a query
 * and binds the fetch size and then the start row. Type comparison first maps the column type
 * names that H2 metadata reports onto the names the base comparison expects.
 */
package org.cyvevio.db.h2;

import java.util.List;

import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.SnipBuilder;
import org.cyvevio.inface.ISnipBuilder;
import org.cyvevio.meta.Column;

/**
 * H2 запросы под pagable Select
 * 
 *
 */
public class H2SnipBuilder extends SnipBuilder {
	
	public H2SnipBuilder() {
		super("h2");
	}
	@Override
	public ISnipBuilder copy() {
		return new H2SnipBuilder();
	}
	@Override
	public String managePage(DataSnip dataSnip, String sqlClause) {
		// Paging applies only for a positive fetch size; with zero or less, the clause comes back
		// unchanged and no parameters are bound. For example, fetch size 20 and start row 40
		// append " LIMIT ? OFFSET  ?" and bind 20 and then 40.
		if(dataSnip.getFetchSize() > 0){
			managePageParams(dataSnip, params);
			return new StringBuilder(String.valueOf(sqlClause)).append(" LIMIT ? OFFSET  ?").toString();
		}
		return sqlClause;
	}
	@Override
	public void managePageParams(DataSnip dataSnip, List<Object> paramList) {
		paramList.add(dataSnip.getFetchSize());
		paramList.add(dataSnip.getFromRow());
	}
	@Override
	public boolean equalType(PersistAttribute attr, Column column) {
		// H2 2.x reports VARCHAR as CHARACTER VARYING, CHAR as CHARACTER, BLOB and CLOB as BINARY
		// and CHARACTER LARGE OBJECT, and NUMBER as NUMERIC.
		String type = column.dataTypeName;
		if ("CHARACTER VARYING".equalsIgnoreCase(type)) {
			type = "VARCHAR";
		} else if ("CHARACTER".equalsIgnoreCase(type)) {
			type = "CHAR";
		} else if ("BINARY LARGE OBJECT".equalsIgnoreCase(type)) {
			type = "BLOB";
		} else if ("CHARACTER LARGE OBJECT".equalsIgnoreCase(type)) {
			type = "CLOB";
		} else if ("NUMERIC".equalsIgnoreCase(type)) {
			type = "DECIMAL";
		}
		// A new Column carries the normalized type name, so the caller's column is not changed;
		// the boolean nullable flag becomes 1 or 0 for the constructor.
		return super.equalType(attr, new Column(column.name, type, column.scale, column.precision,
				column.nullable() ? 1 : 0, column.partOfPrimary));
	}
}

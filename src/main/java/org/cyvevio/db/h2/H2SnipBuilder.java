package org.cyvevio.db.h2;

import java.util.List;

import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.SnipBuilder;
import org.cyvevio.inface.ISnipBuilder;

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
		// Paging is added only for a positive fetch size; otherwise the clause is returned
		// unchanged and no parameters are added.
		if(dataSnip.getFetchSize() > 0){
			managePageParams(dataSnip, params);
			return new StringBuilder(String.valueOf(sqlClause)).append(" LIMIT ? OFFSET  ?").toString();
		}
		return sqlClause;
	}
	@Override
	public void managePageParams(DataSnip dataSnip, List<Object> paramList) {
		// Order matters: the LIMIT placeholder comes first and gets the fetch size, then OFFSET
		// gets the start row.
		paramList.add(dataSnip.getFetchSize());
		paramList.add(dataSnip.getFromRow());
	}
}

/*
 * Keeps prepared statements keyed by Snip in a bounded cache. A map finds an entry, and a priority
 * queue holding the same entries picks the one to drop when a new entry arrives at the size limit.
 * Each insert or hit stamps its entry with the next value of a shared counter, and an evicted or
 * removed statement is closed.
 */
package org.cyvevio.cache;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IDSCache;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.utils.DSSettings;

public class StatementCache implements IDSCache<Snip, PreparedStatement>{

	private int cacheSize;
	/**
	 * Counter shared by setValue and getValue; it is pre-incremented, so each stamping call gets
	 * the next value.
	 */
	private int stamp;
	private Map<Snip, SnipDelayedObject> delMap= new HashMap<Snip, SnipDelayedObject>();
	private PriorityQueue<SnipDelayedObject> delQueue= new PriorityQueue<SnipDelayedObject>();
	public StatementCache(){
		// The limit is read once, at construction; setValue compares the map size against it
		// before adding.
		cacheSize= DSSettings.getStatementCasheSize();
	}
	
	@Override
	public void start(IDataManager dataManager, List<CacheRegion> regionList) {
		
	}

	@Override
	public PreparedStatement getValue(Snip snip) {
		
		SnipDelayedObject del= delMap.get(snip);
		if(del!=null){
			// the queue orders only on insertion, so a hit stamps the entry and puts it back
			delQueue.remove(del);
			del.setHash(++stamp);
			delQueue.add(del);
			return del.statement;
		}
		return null;
	}

	@Override
	public void setValue(Snip key, PreparedStatement value) {
		
		// evict the head of the queue once the cache is full
		if(delMap.size()>= cacheSize){
			SnipDelayedObject evicted= delQueue.poll();
			try {
				// A failed close is ignored, so the evicted entry still leaves the map and the new
				// one still goes in.
				evicted.statement.close();
			} catch (SQLException e) {}
			delMap.remove(evicted.snip);
		}
		SnipDelayedObject del= new SnipDelayedObject(key, value);
		del.setHash(++stamp);
		delQueue.add(del);
		delMap.put(key, del);
		
	}

	@Override
	public void remove(Snip key) {
		
		SnipDelayedObject removed= delMap.remove(key);
		delQueue.remove(removed);
		try {
			removed.statement.close();
		} catch (SQLException e) {
		}

	}

	@Override
	public void stop() {
	}

	@Override
	public List<PreparedStatement> getValueList() {
	
		List<PreparedStatement> result= new ArrayList<PreparedStatement>();
		for(SnipDelayedObject delayedObject: delMap.values()){
			result.add(delayedObject.statement);
		}
		return result;
	}

}

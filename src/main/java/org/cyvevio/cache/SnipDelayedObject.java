package org.cyvevio.cache;

import java.sql.PreparedStatement;

import org.cyvevio.impl.Snip;

/**
 * A cached statement with its Snip, ordered by the last use stamp set through setHash; the
 * smallest stamp is evicted first.
 */
public class SnipDelayedObject implements Comparable<SnipDelayedObject> {

	public final Snip snip;
	public final PreparedStatement statement;
	private int stamp;

	public SnipDelayedObject(Snip snip, PreparedStatement statement) {
		this.snip = snip;
		this.statement = statement;
	}

	public void setHash(int stamp) {
		this.stamp = stamp;
	}

	@Override
	public int compareTo(SnipDelayedObject other) {
		return Integer.compare(stamp, other.stamp);
	}

}

/*
 * Holds an immutable, serializable description of one table column: its name, type name, scale,
 * precision, an integer nullability code and a primary-key flag.
 */
package org.cyvevio.meta;

import java.io.Serializable;

public class Column implements Serializable {

	private static final long serialVersionUID = -5344197053284430721L;

	public final String name;

	public final String dataTypeName;

	public final int scale;

	public final int precision;

	private final int isNullable;

	public final Boolean partOfPrimary;

	public Column(String name, String dataTypeName, int scale, int precision,
			int isNullable, boolean partOfPrimary) {
		this.name = name;
		this.dataTypeName = dataTypeName;
		this.scale = scale;
		this.precision = precision;
		this.isNullable = isNullable;
		this.partOfPrimary = partOfPrimary;
	}

	/**
	 * Only a positive code counts as nullable, so 1 gives true while 0 or any negative value gives
	 * false.
	 */
	public Boolean nullable() {
		if (isNullable > 0)
			return true;
		return false;
	}
}

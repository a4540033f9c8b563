package org.cyvevio.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.cyvevio.utils.policy.SnipType;

/**
 * Объект SQL запроса
 */
public final class Snip implements Serializable {
	private static final long serialVersionUID = 5046677360141817513L;
	public final String id;
	public final String tranId;
	public final String entity;
	public final SnipType type;
	public final String query;
	public final String[] fields;
	public final int parentIndex;
	/**
	 * Computed once in the constructor; the stored value does not follow later changes to the
	 * contents of the fields or paramTypeArray arrays.
	 */
	public final int hashCode;
	public final int[] paramTypeArray;
	public int fetchSize;
	public int fromRow;
	private Snip[] fetch;
	private Object[][] data;

	/**
	 * A Snip with a null query runs no statement; retrieve and executeSimple only walk its
	 * children.
	 */
	public Snip(SnipType type, Snip[] fetch, String tranId) {
		this(null, type, null, null, null, 1, 0, fetch, -1, null, tranId);
	}

	public Snip(SnipType type, String query, String tranId) {
		this(null, type, query, null, null, 1, 0, null, -1, null, tranId);
	}

	public Snip(String entity, SnipType type, String query, Object[][] data, String[] fields,
			int fromRow, int fetchSize, Snip[] fetch, int parentIndex, int[] paramTypeArray,
			String tranId) {
		this.entity = entity;
		this.type = type;
		this.query = query;
		this.paramTypeArray = paramTypeArray;
		this.tranId = tranId;
		if (data != null) {
			setData(data);
		}
		this.fields = fields;
		setFetch(fetch);
		this.parentIndex = parentIndex;
		// Each instance gets a fresh random id, so a copy has a different id yet is equal to its
		// source.
		id = UUID.randomUUID().toString();
		hashCode = buildhash();
		this.fromRow = fromRow;
		this.fetchSize = fetchSize;
	}

	/**
	 * Копирование SQL - Snip объекта
	 * 
	 * @return Snip содержащий копии данных
	 */
	public Snip copy() {
		// Children are copied recursively and null children stay null; data, fields and
		// paramTypeArray are passed to the copy as the same array references.
		Snip[] newfetch = null;
		if (fetch != null && fetch.length > 0) {
			newfetch = new Snip[fetch.length];
			for (int i = 0; i < fetch.length; i++) {
				if (fetch[i] != null) {
					newfetch[i] = fetch[i].copy();
				}
			}
		}
		return new Snip(entity, type, query, data, fields, fromRow, fetchSize, newfetch, parentIndex,
				paramTypeArray, tranId);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Параметры SQL - Snip объекта
	 * 
	 * @param data Массив данных
	 */
	public void setData(Object[][] data) {
		this.data = data;
	}

	/**
	 * Расчет хеш кода
	 * 
	 * @return хеш код
	 */
	public int buildhash() {
		// Only entity, fields, paramTypeArray, parentIndex, query and type take part; data, fetch,
		// fromRow, fetchSize, id and tranId do not.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((entity == null) ? 0 : entity.hashCode());
		result = prime * result + Arrays.hashCode(fields);
		result = prime * result + Arrays.hashCode(paramTypeArray);
		result = prime * result + parentIndex;
		result = prime * result + ((query == null) ? 0 : query.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * Данные SQL - Snip объекта
	 * 
	 * @return data Массив данных
	 */
	public Object[][] getData() {
		return data;
	}

	/**
	 * Дочерние SQL - Snip объекты
	 * 
	 * @param fetch Массив SQL - Snip объектов
	 */
	public void setFetch(Snip[] fetch) {
		this.fetch = fetch;
	}

	/**
	 * Дочерние SQL - Snip объекты
	 * 
	 * @return Массив SQL - Snip объектов
	 */
	public Snip[] getFetch() {
		return fetch;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Snip other = (Snip) obj;
		// Equality compares the fields that buildhash takes, so it ignores every field that
		// buildhash leaves out.
		if (other.hashCode != hashCode) {
			return false;
		}
		return Objects.equals(entity, other.entity) && Arrays.equals(fields, other.fields)
				&& Arrays.equals(paramTypeArray, other.paramTypeArray) && parentIndex == other.parentIndex
				&& Objects.equals(query, other.query) && type == other.type;
	}
}

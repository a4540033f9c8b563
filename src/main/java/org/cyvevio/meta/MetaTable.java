package org.cyvevio.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Загруженная таблица. Содержит информацию о таблице и связях. Может
 * использоваться для создания таблицы в базе Также сохраняет данные, тем самым
 * можно делать бэкап в ресурс.
 */
public class MetaTable implements Serializable {

	private static final long serialVersionUID = 3757928966633175906L;

	/**
	 * Схема таблицы. Может быть не важна для загрузке.
	 */
	private String sheme;

	/**
	 * Название таблицы
	 */
	private String name;

	/**
	 * Коллекция всех колонок таблицы, содержит атрибуты каждой из них.
	 */
	private List<MetaColumn> columns = new ArrayList<MetaColumn>();

	/**
	 * Данные записанные в бд в таблицы.
	 */
	private List<Object[]> data = new ArrayList<Object[]>();

	/**
	 * Коллекция приходящих ключей в таблицу
	 */
	private List<MetaLink> importedKeys = new ArrayList<MetaLink>();

	/**
	 * Коллекция исходящих ключей из этой таблицы
	 */
	private List<MetaLink> exportedKeys = new ArrayList<MetaLink>();

	/**
	 * Коллекция собственных ключей таблицы
	 */
	private List<MetaLink> selfKeys = new ArrayList<MetaLink>();

	/**
	 * Список первичных ключей
	 */
	private List<MetaPrimaryKey> primaryKeys = new ArrayList<MetaPrimaryKey>();

	/**
	 * Список индексов
	 */
	private List<MetaIndex> indexList = new ArrayList<MetaIndex>();

	/**
	 * Создать таблицу, для создания её в базе
	 * 
	 * @param sheme
	 *            схема
	 * @param name
	 *            имя
	 * @param columns
	 *            колонки
	 */
	public MetaTable(String sheme, String name, List<MetaColumn> columns) {
		// Stores the list as given, even null as BackupData passes it, without sorting. All other
		// lists stay empty.
		this.sheme = sheme;
		this.name = name;
		this.columns = columns;
	}

	/**
	 * 
	 * Создать таблицу для последующего заполнения
	 * 
	 * @param sheme
	 *            схема
	 * @param name
	 *            имя
	 * @param columns
	 *            колоки
	 * @param importedKeys
	 *            приходящие связи
	 * @param exportedKeys
	 *            исходящие связи
	 * @param primaryKeys
	 *            первичные ключи
	 * @param indexList
	 *            индексы
	 */
	public MetaTable(String sheme, String name, List<MetaColumn> columns,
			List<MetaLink> importedKeys, List<MetaLink> exportedKeys,
			List<MetaPrimaryKey> primaryKeys, List<MetaIndex> indexList) {
		this.sheme = sheme;
		this.name = name;
		// Columns are assigned even when null, while the other lists keep their empty defaults
		// when given null.
		this.columns = columns;
		if (columns != null) {
			this.columns = columns;
			// Sorts the caller's list in place and keeps that same list, so the caller sees the
			// new order. Positions 3, 1, 2 become 1, 2, 3.
			Collections.sort(this.columns, new Comparator<MetaColumn>() {
				@Override
				public int compare(MetaColumn o1, MetaColumn o2) {
					return o1.ORDINAL_POSITION - o2.ORDINAL_POSITION;
				}
			});
		}
		if (importedKeys != null) {
			this.importedKeys = importedKeys;
			// Sorted only by KEY_SEQ. Collections.sort is stable, so links of different keys with
			// equal KEY_SEQ keep their given order.
			Collections.sort(this.importedKeys, new Comparator<MetaLink>() {
				@Override
				public int compare(MetaLink o1, MetaLink o2) {
					return o1.KEY_SEQ - o2.KEY_SEQ;
				}
			});
		}
		if (exportedKeys != null) {
			this.exportedKeys = exportedKeys;
			Collections.sort(this.exportedKeys, new Comparator<MetaLink>() {
				@Override
				public int compare(MetaLink o1, MetaLink o2) {
					return o1.KEY_SEQ - o2.KEY_SEQ;
				}
			});
		}
		if (primaryKeys != null) {
			this.primaryKeys = primaryKeys;
			Collections.sort(this.primaryKeys,
					new Comparator<MetaPrimaryKey>() {
						@Override
						public int compare(MetaPrimaryKey o1, MetaPrimaryKey o2) {
							return o1.KEY_SEQ - o2.KEY_SEQ;
						}
					});
		}
		if (indexList != null) {
			this.indexList = indexList;
			// Indexes are ordered by their ORDINAL_POSITION field, also in place.
			Collections.sort(this.indexList, new Comparator<MetaIndex>() {
				@Override
				public int compare(MetaIndex o1, MetaIndex o2) {
					return o1.ORDINAL_POSITION - o2.ORDINAL_POSITION;
				}
			});
		}
	}

	/**
	 * Список всех записанных значений. Используется для создания бэкапов в
	 * ресурс.
	 * 
	 * @return список записей
	 */
	public List<Object[]> getData() {
		// Returns the live list, so changes made through it change this table.
		return data;
	}

	public void setData(List<Object[]> data) {
		this.data = data;
	}

	/**
	 * Добавить запись <code>Object[]</code>
	 * 
	 * @param row
	 *            запись
	 */
	public void addRow(Object[] row) {
		// Stores the array itself, not a copy. Throws NullPointerException after setData(null).
		data.add(row);
	}

	public List<MetaLink> getImportedKeys() {
		return importedKeys;
	}

	public void setImportedKeys(List<MetaLink> importedKeys) {
		this.importedKeys = importedKeys;
	}

	public List<MetaLink> getExportedKeys() {
		return exportedKeys;
	}

	public void setExportedKeys(List<MetaLink> exportedKeys) {
		this.exportedKeys = exportedKeys;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use only name and schema, so tables that differ only in columns or
		// data are equal. Changing either field changes the hash, so don't change them while the
		// table is a key in a hash collection.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((sheme == null) ? 0 : sheme.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// A subclass instance is never equal to a plain MetaTable.
		if (getClass() != obj.getClass())
			return false;
		MetaTable other = (MetaTable) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (sheme == null) {
			if (other.sheme != null)
				return false;
		} else if (!sheme.equals(other.sheme))
			return false;
		return true;
	}

	public List<MetaLink> getSelfKeys() {
		return selfKeys;
	}

	public void setSelfKeys(List<MetaLink> selfKeys) {
		this.selfKeys = selfKeys;
	}

	public void addSelfKey(MetaLink selfKey) {
		// The constructors never fill this list; it grows only here or through setSelfKeys.
		this.selfKeys.add(selfKey);
	}

	public List<MetaPrimaryKey> getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(List<MetaPrimaryKey> primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	public List<MetaIndex> getIndexList() {
		return indexList;
	}

	public void setIndexList(List<MetaIndex> indexList) {
		this.indexList = indexList;
	}

	public String getSheme() {
		return sheme;
	}

	public void setSheme(String sheme) {
		this.sheme = sheme;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<MetaColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<MetaColumn> columns) {
		this.columns = columns;
	}

}

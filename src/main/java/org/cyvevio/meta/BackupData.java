package org.cyvevio.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BackupData implements Serializable {

	private static final long serialVersionUID = 7277069925120746381L;

	private Date date;
	private List<MetaTable> sorted = new ArrayList<MetaTable>();

	/**
	 * Пустой дамп с текущей датой
	 */
	public BackupData() {
		date = new Date();
	}

	/***
	 * Конструктор создающий дамп из списка таблиц (копируются только схема и
	 * имя таблицы)
	 * 
	 * @param sorted
	 *            список таблиц
	 */
	public BackupData(List<MetaTable> sorted) {
		// Sets the dump date to the current time before the tables are copied.
		this();
		// Each copy keeps only schema and name: its columns are null and its keys, indexes and
		// data start empty. The input order is kept.
		for (MetaTable metaTable : sorted)
			this.sorted.add(new MetaTable(metaTable.getSheme(), metaTable
					.getName(), null));
	}

	public List<MetaTable> getSorted() {
		return sorted;
	}

	public void setSorted(List<MetaTable> sorted) {
		this.sorted = sorted;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

}

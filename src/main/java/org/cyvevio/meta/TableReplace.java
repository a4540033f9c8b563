package org.cyvevio.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/***
 * Таблица для замены значений содержимого
 * 
 */
public class TableReplace {

	/**
	 * Имя таблицы в котороый происходит заменна значений
	 */
	private String tableName;

	/**
	 * Значения которые нужно заменить
	 */
	private List<ColumnReplace> values = new ArrayList<ColumnReplace>();

	/**
	 * Конструктор который руками добавляет значения
	 * 
	 * @param tableName
	 *            Таблица для замены значений
	 */
	public TableReplace(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Создает таблицу с заданными заменами значений
	 * 
	 * @param tableName
	 *            Имя
	 * @param values
	 *            Замены значений колонок
	 */
	public TableReplace(String tableName, ColumnReplace... values) {
		this.tableName = tableName;
		// Copies into a new ArrayList because the fixed-size list from Arrays.asList would make
		// addvalue throw UnsupportedOperationException. Empty arguments give an empty list.
		this.values = new ArrayList<ColumnReplace>(Arrays.asList(values));
	}

	/***
	 * Добавляет замену значения колонки
	 * 
	 * @param value
	 *            Замена значения колонки
	 */
	public void addvalue(ColumnReplace value) {
		// Keeps insertion order and does not check for duplicate columns.
		values.add(value);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<ColumnReplace> getValues() {
		return values;
	}

	public void setValues(List<ColumnReplace> values) {
		// Replaces the list itself; after null, addvalue throws NullPointerException.
		this.values = values;
	}
}

package org.cyvevio.meta;

import org.cyvevio.utils.policy.Constraint;

/**
 * Класс определяющий колонку для заменны её значения в базе Задается название
 * колонки, старое содержимое и новое
 * 
 */
public class ColumnReplace {

	/**
	 * Имя колонки
	 */
	public final String columnName;

	/**
	 * Старое значение
	 */
	public final Object oldValue;

	/**
	 * Новое значение
	 */
	public final Object newValue;

	/**
	 * Ограничение, при котором применяется замена
	 */
	public final Constraint constraint;

	/**
	 * @param columnName
	 *            имя колонки
	 * @param newValue
	 *            Новое значение
	 */
	public ColumnReplace(String columnName, Object newValue) {
		// Shorthand with no old value and no constraint; both fields are null.
		this(columnName, null, newValue, null);
	}

	/**
	 * @param columnName
	 *            имя колонки
	 * @param oldValue
	 *            Старое значение
	 * @param newValue
	 *            Новое значение
	 * @param constraint
	 *            Применять только, если ограничение
	 */
	public ColumnReplace(String columnName, Object oldValue, Object newValue,
			Constraint constraint) {
		// All fields are final, so a replacement cannot change after it is built.
		this.columnName = columnName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.constraint = constraint;
	}

}

package org.cyvevio.meta;

/**
 * <ul>
 * <li>TABLE</li>
 * <li>VIEW</li>
 * <li>SYSTEM TABLE</li>
 * <li>GLOBAL TEMPORARY</li>
 * <li>LOCAL TEMPORARY</li>
 * <li>ALIAS</li>
 * <li>SYNONYM</li>
 * </ul>
 */
public enum TableType {
	/**
	 * Constants use underscores where the listed names have spaces, e.g. SYSTEM_TABLE.
	 */
	TABLE, VIEW, SYSTEM_TABLE, GLOBAL_TEMPORARY, LOCAL_TEMPORARY, ALIAS, SYNONYM;
}

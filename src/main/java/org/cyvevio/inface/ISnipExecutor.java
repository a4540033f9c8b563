/*
 * Executes Snip objects and commits or rolls back, each step able to throw SQLException.
 */
package org.cyvevio.inface;

import java.sql.SQLException;

import org.cyvevio.impl.Snip;

public interface ISnipExecutor {

    void execute(Snip snip) throws SQLException;

    void commit() throws SQLException;

    void rollback() throws SQLException;


}

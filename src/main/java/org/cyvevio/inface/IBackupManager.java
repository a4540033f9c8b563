/*
 * Declares backup and restore of a named database to and from a file in a folder, with an SQL
 * variant of backup, setters for scripts or commands named for running before and after, and table
 * data replacements. Each operation takes a policy and an optional varargs table list and may
 * throw SnipManagerException.
 */
package org.cyvevio.inface;

import java.io.File;

import org.cyvevio.exception.SnipManagerException;
import org.cyvevio.meta.TableReplace;
import org.cyvevio.utils.policy.BackupPolicy;
import org.cyvevio.utils.policy.RestorePolicy;

public interface IBackupManager {

    void backup(String folder, String databaseName, String fileName, BackupPolicy policy, boolean useReplaces, String... tables) throws SnipManagerException;

    void backupToSql(String folder, String databaseName, String fileName, BackupPolicy policy, boolean useReplaces, String... tables) throws SnipManagerException;

    void restore(String folder, String databaseName, String fileName, RestorePolicy policy, boolean execute, String... tables) throws SnipManagerException;

    void setExecuteBefore(File... scripts);

    void setExecuteBefore(String... commands);

    void setExecuteAfter(File... scripts);

    void setExecuteAfter(String... commands);

    void setDataReplace(TableReplace... replaces);

}

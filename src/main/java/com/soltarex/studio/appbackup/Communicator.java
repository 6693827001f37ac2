/*
 * Host callbacks; ArchivedFragment calls updateInstalled after deleting backups or installing.
 */
package com.soltarex.studio.appbackup;

public interface Communicator {
    void updateInstalled();

    void updateArchive();
}

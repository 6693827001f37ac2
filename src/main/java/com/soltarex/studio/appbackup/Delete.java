package com.soltarex.studio.appbackup;

import java.io.File;

/**
 * Holds a backup file together with its package name and list position.
 */
public class Delete {
    File deleteFile;
    String packageName;
    int deleteIndex;
    /**
     * The directory argument is the full path of the file itself, not its parent folder.
     */
    Delete(String directory, String packageName, int deleteIndex){
        deleteFile = new File(directory);
        this.packageName = packageName;
        this.deleteIndex = deleteIndex;
    }
}

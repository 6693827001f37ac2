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
     * The path is that of the file itself, not of its parent folder.
     */
    Delete(String path, String packageName, int deleteIndex){
        deleteFile = new File(path);
        this.packageName = packageName;
        this.deleteIndex = deleteIndex;
    }
}

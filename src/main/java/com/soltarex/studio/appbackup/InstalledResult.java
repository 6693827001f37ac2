/*
 * Receives the sorted installed-app list once InstalledProvider's background task finishes.
 */
package com.soltarex.studio.appbackup;

import java.util.ArrayList;

public interface InstalledResult{
    public void getInstalled(ArrayList<AppInfo> param);

}

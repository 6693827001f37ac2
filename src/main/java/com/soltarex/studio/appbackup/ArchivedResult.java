/*
 * Callback through which ArchivedFragment receives the archived entries it then shows.
 */
package com.soltarex.studio.appbackup;

import java.util.ArrayList;

public interface ArchivedResult {
    void getArchived(ArrayList<AppInfo> appInfo);
}

/*
 * Shows the archived APK entries that ArchiveProvider loads, and lets the user tick rows to
 * install, share or delete them, or long-press one row for a menu of actions. Loading goes out
 * through archivedAPK and comes back through the ArchivedResult callback into refresh, which fills
 * the same appInfo list the adapter was built with. Ticks live in the adapter's mCheckStates,
 * keyed by row position, so every reload or removal must keep those keys in step with appInfo.
 * Starting an install sets action to APP_INSTALL and records entries in forInstall. The next
 * onResume then marks the entries whose package is now installed and tells the host activity
 * through Communicator.
 */
package com.soltarex.studio.appbackup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ArchivedFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    ArrayList<PackageInfo> packageInfo;
    ArrayList<AppInfo> appInfo;
    /**
     * Entries last sent to the installer; onResume checks each one's package when the fragment
     * comes back, while action is APP_INSTALL.
     */
    ArrayList<AppInfo> forInstall = new ArrayList<> ();
    public ArrayList<String> installedPackage;
    ListView apkList;
    ApkAdapter adapter;
    PackageManager packageManager;
    File file;
    public File[] listFile;
    ArchiveProvider mArchiveProvider;
    ArchivedResult mArchivedResult;
    /**
     * isArchived is the empty-list view, shown only when there are no entries; refresh and
     * deleteApp switch it against the list.
     */
    RelativeLayout isArchived, refresh, share, delete;
    CheckBox selectAll;
    Communicator communicator;
    FrameLayout progressBarHolder;
    public static final String NORMAL = "NORMAL";
    public static final String APP_INSTALL = "APP_INSTALL";
    /**
     * NORMAL or APP_INSTALL. An install sets APP_INSTALL so the next onResume rechecks packages;
     * onResume then sets it back to NORMAL.
     */
    String action = NORMAL;
    ProgressBar progressBar;
    /**
     * The button whose id is backup, relabelled RESTORE in onViewCreated; its click installs every
     * ticked entry.
     */
    Button restore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.archived_fragment, container, false);
    }

    /**
     * Wires the views and listeners, then starts the first load; the progress bar stays visible
     * until the provider's result reaches the callback.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            isArchived = view.findViewById(R.id.isArchived);
            isArchived.setVisibility(View.GONE);
            selectAll = view.findViewById(R.id.selectAll);
            refresh = view.findViewById(R.id.refresh);
            refresh.setOnClickListener(this);
            share = view.findViewById(R.id.share);
            share.setOnClickListener(this);
            delete = view.findViewById(R.id.delete);
            delete.setOnClickListener(this);
            selectAll.setOnCheckedChangeListener(this);

            apkList = view.findViewById(R.id.applist);
            restore = view.findViewById(R.id.backup);
            restore.setText("RESTORE");
            restore.setOnClickListener(this);

            packageManager = getActivity().getPackageManager();

            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getActivity().getResources().getString(R.string.path));
            appInfo = new ArrayList<> ();
            installedPackage = new ArrayList<> ();
            packageInfo = new ArrayList<> ();

            progressBarHolder = view.findViewById(R.id.progressBarHolder);
            progressBar = view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            apkList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            apkList.setOnItemClickListener(this);
            apkList.setOnItemLongClickListener(this);

            // The adapter gets this very appInfo list, so the rest of the class changes that list
            // in place and calls notifyDataSetChanged instead of assigning a new list.
            adapter = new ApkAdapter(getActivity(), appInfo);
            apkList.setAdapter(adapter);

            // The host activity must implement Communicator for this cast to succeed.
            communicator = (Communicator) getActivity();

            // Every load result goes to refresh first, then the progress bar is hidden.
            mArchivedResult = new ArchivedResult() {
                @Override
                public void getArchived(ArrayList<AppInfo> appInfo) {
                    refresh(appInfo);
                    progressBar.setVisibility(View.GONE);
                }
            };
            mArchiveProvider = new ArchiveProvider(getActivity(), mArchivedResult);
            mArchiveProvider.archivedAPK();
        } catch (Exception e) {
        }
    }

    /**
     * Reloads from scratch: shows the progress bar, hides the list and the empty view, then asks
     * the provider again; the callback set in onViewCreated shows the result.
     */
    public void update() {
        progressBar.setVisibility(View.VISIBLE);
        apkList.setVisibility(View.GONE);
        isArchived.setVisibility(View.GONE);
        mArchiveProvider.archivedAPK();
    }

    /**
     * Copies the given entries one by one into the field list, so the list the adapter was given
     * is the one that changes.
     */
    public void refresh(ArrayList<AppInfo> appInfo) {
        this.appInfo.clear();
        for (int index = 0; index < appInfo.size(); index++) {
            this.appInfo.add(appInfo.get(index));
        }
        // Every check state is cleared for the new list, also when select-all is already unticked
        // and its listener doesn't fire.
        for (int index = 0; index < this.appInfo.size(); index++)
            adapter.mCheckStates.put(index, false);
        // Unticking select-all runs onCheckedChanged only if it was ticked; the loop above covers
        // the case where it wasn't.
        selectAll.setChecked(false);
        adapter.notifyDataSetChanged();
        // Shows the list when it has at least one entry, otherwise the empty view.
        if (this.appInfo != null && this.appInfo.size() > 0) {
            apkList.setVisibility(View.VISIBLE);
            isArchived.setVisibility(View.GONE);
        } else {
            apkList.setVisibility(View.GONE);
            isArchived.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a fragment with someInt stored in its arguments under the key "someInt"; returns null
     * if building it throws.
     */
    public static ArchivedFragment newInstance(int someInt) {
        ArchivedFragment archivedFragment = null;
        try {
            archivedFragment = new ArchivedFragment();
            Bundle args = new Bundle();
            args.putInt("someInt", someInt);
            archivedFragment.setArguments(args);
        } catch (Exception e) {
            archivedFragment = null;
        }
        return archivedFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the tick for the tapped row; a position with no entry reads as unticked.
        if (adapter.mCheckStates.get(position) == true) {
            adapter.mCheckStates.put(position, false);
            adapter.notifyDataSetChanged();
        } else {
            adapter.mCheckStates.put(position, true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens a menu for one row; the index of the picked item selects the switch case, in the order
     * of option, so reordering option needs the cases reordered too.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        final CharSequence[] option = {"Install", "Install from google play", "File Info", "Delete", "Send", "Share market link"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(appInfo.get(position).icon);
        builder.setTitle(appInfo.get(position).title);
        builder.setItems(option, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // A single install replaces whatever forInstall held, so onResume rechecks
                        // only this entry's package.
                        forInstall.clear();
                        String path = appInfo.get(position).packageInfo.applicationInfo.publicSourceDir;
                        forInstall.add(appInfo.get(position));

                        Intent promptInstall;
                        // From Android N on, the APK is passed as a FileProvider content URI with
                        // ACTION_INSTALL_PACKAGE; before N, as a plain file URI with ACTION_VIEW.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            Uri apkURI = FileProvider.getUriForFile(
                                    getActivity(), getActivity().getApplicationContext()
                                            .getPackageName() + ".my.package.name.provider", new File(path));
                            promptInstall.setDataAndType(apkURI,
                                    "application/vnd.android.package-archive");
                        } else {
                            promptInstall = new Intent(Intent.ACTION_VIEW);
                            promptInstall.setDataAndType(Uri.fromFile(new File(path)),
                                    "application/vnd.android.package-archive");
                        }

                        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(promptInstall);
                        // Marks that an install was started, so the next onResume rechecks the
                        // package.
                        action = APP_INSTALL;
                        break;
                    case 1:
                        // Opens the store page built from the entry's package name, e.g. a package
                        // com.example.notes gives ...details?id=com.example.notes.
                        String url = "https://play.google.com/store/apps/details?id=" + appInfo.get(position).packageName;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        break;
                    case 2:
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setIcon(appInfo.get(position).icon);
                        builder.setTitle(appInfo.get(position).title);
                        // Shows the APK path and the entry's appSize as they are stored in the
                        // entry.
                        builder.setMessage("Path: " + appInfo.get(position).packageInfo.applicationInfo.publicSourceDir + "\n\nFile Size: " + appInfo.get(position).appSize);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog infoDialog = builder.create();
                        infoDialog.show();
                        break;
                    case 3:
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                        builder1.setIcon(appInfo.get(position).icon);
                        builder1.setTitle(appInfo.get(position).title);
                        builder1.setMessage("Do you want to delete selected archived?");
                        // Removes the entry at this position and its check state; the ticks of
                        // later rows move down with their rows.
                        builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                File deleteFile = new File(appInfo.get(position).packageInfo.applicationInfo.publicSourceDir);
                                deleteFile.delete();
                                // Shifts each later tick down one key, then drops the last key,
                                // e.g. four rows and position 1: keys 2 and 3 move to 1 and 2 and
                                // key 3 is removed, matching the list after remove(1).
                                for (int i = position; i < appInfo.size() - 1; i++)
                                    adapter.mCheckStates.put(i, adapter.mCheckStates.get(i + 1));
                                adapter.mCheckStates.delete(appInfo.size() - 1);
                                appInfo.remove(position);
                                adapter.notifyDataSetChanged();
                                communicator.updateInstalled();
                            }
                        });
                        builder1.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog1 = builder1.create();
                        dialog1.show();
                        break;
                    case 4:
                        // Sends just this row's APK with ACTION_SEND_MULTIPLE, as a content URI
                        // from Android N on and a file URI before.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
                        intent.setType("application/vnd.android.package-archive");
                        ArrayList<Uri> files = new ArrayList<> ();
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri apkURI = FileProvider.getUriForFile(
                                        getActivity(), getActivity().getApplicationContext()
                                                .getPackageName() + ".my.package.name.provider", new File(appInfo.get(
                                                position).packageInfo.applicationInfo.publicSourceDir));
                                files.add(apkURI);
                            } else {
                                files.add(Uri.fromFile(new File(appInfo.get(position).packageInfo.applicationInfo.publicSourceDir)));
                            }
                        }
                        if (files.size() > 0) {
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "Select any app for sending", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 5:
                        // Shares the store link as plain text through a chooser titled "Share
                        // via".
                        String choice = "https://play.google.com/store/apps/details?id=" + appInfo.get(position).packageName;
                        Intent intent1 = new Intent(android.content.Intent.ACTION_SEND);
                        intent1.putExtra(android.content.Intent.EXTRA_TEXT, choice);
                        intent1.setType("text/plain");
                        Intent intent2 = Intent.createChooser(intent1, "Share via");
                        startActivity(intent2);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // Consumed, so the release doesn't also toggle the row's tick.
        return true;
    }

    /**
     * Dispatches the bottom bar: refresh reloads, share and delete act on the ticked rows, and the
     * RESTORE button, with id backup, installs them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh:
                update();
                break;
            case R.id.share:
                shareApp();
                break;
            case R.id.backup:
                // forInstall is rebuilt from the ticked rows, so onResume checks exactly these
                // packages.
                forInstall.clear();
                try {
                    // The first pass only counts ticks, so the toast can show when none are ticked
                    // before any installer is opened.
                    int count = 0;
                    if (adapter != null && adapter.getCount() > 0) {

                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (adapter.mCheckStates.get(i) == true)
                                count++;
                        }
                    }
                    if (count > 0) {
                        // Starts one installer screen per ticked entry, in list order, and records
                        // each entry in forInstall.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (adapter.mCheckStates.get(i) == true) {
                                Intent promptInstall;
                                String path = appInfo.get(i).packageInfo.applicationInfo.publicSourceDir;
                                forInstall.add(appInfo.get(i));

                                File file = new File(path);
                                // Makes the APK readable by all users, not only its owner, before
                                // it is handed to the installer.
                                file.setReadable(true, false);

                                // The content URI is built on every version, but only Android N
                                // and later send it; older versions send a file URI of the same
                                // file.
                                final Uri apkURI = FileProvider.getUriForFile(
                                        getActivity(), getActivity().getApplicationContext()
                                                .getPackageName() + ".my.package.name.provider", file);


                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                    promptInstall.setDataAndType(apkURI,
                                            "application/vnd.android.package-archive");
                                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    promptInstall = new Intent(Intent.ACTION_VIEW);
                                    promptInstall.setDataAndType(Uri.fromFile(file),
                                            "application/vnd.android.package-archive");
                                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }

                                startActivity(promptInstall);
                                action = APP_INSTALL;
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), "No App selected", Toast.LENGTH_SHORT).show();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.delete:
                deleteApp();
                break;
        }
    }

    /**
     * Collects a Delete record with file, package name and list position for each ticked row, then
     * asks for confirmation before any file is touched.
     */
    private void deleteApp() {
        int count = 0;
        final ArrayList<Delete> delete = new ArrayList<> ();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.mCheckStates.get(i) == true) {
                    delete.add(new Delete(appInfo.get(i).packageInfo.applicationInfo.publicSourceDir,
                            appInfo.get(i).packageName, i));
                    count++;
                }
        }
        if (count > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Do you want to delete all selected archived?");
            builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // For each record, the list entries for its file are removed only when delete
                    // reports the file gone.
                    for (int index = 0; index < delete.size(); index++) {
                        try {
                            if (delete(delete.get(index).deleteFile)) {
                                // Removes the entry by its file, because earlier removals have
                                // already shifted list positions and two backups can share a
                                // package name.
                                for (int appRemoveIndex = 0; appRemoveIndex < appInfo.size(); appRemoveIndex++) {
                                    if (new File(appInfo.get(appRemoveIndex).packageInfo.applicationInfo.publicSourceDir).equals(delete.get(index).deleteFile)) {
                                        appInfo.remove(appRemoveIndex);
                                    }
                                }
                                // Clears the original position key; every check state is cleared
                                // once the loop is done.
                                adapter.mCheckStates.delete(delete.get(index).deleteIndex);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (IndexOutOfBoundsException e) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    communicator.updateInstalled();
                    // Unticks every remaining row; unticking select-all then runs onCheckedChanged
                    // if it was ticked.
                    for (int index = 0; index < appInfo.size(); index++)
                        adapter.mCheckStates.put(index, false);
                    selectAll.setChecked(false);
                    // Only the empty view is switched on here when nothing is left.
                    if (appInfo.size() == 0) {
                        isArchived.setVisibility(View.VISIBLE);
                    }
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Toast.makeText(getActivity(), "No app selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when the first delete succeeds and the file is then gone, checking again
     * after a delete through the canonical path. A failed first delete returns false at once. The
     * last step deletes a file of the same name from the app's private files, and the method still
     * returns false after it.
     */
    boolean delete(final File file) {
        if (file.delete()) {
            if (!file.exists()) {
                return true;
            }
            try {
                file.getCanonicalFile().delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!file.exists()) {
                return true;
            }
            getActivity().deleteFile(file.getName());
        }
        return false;
    }

    /**
     * Sends every ticked APK in one ACTION_SEND_MULTIPLE intent, each as a content URI from
     * Android N on and a file URI before; with no ticks it shows a toast instead.
     */
    void shareApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
        intent.setType("application/vnd.android.package-archive");
        ArrayList<Uri> files = new ArrayList<> ();
        {
            if (adapter != null && adapter.getCount() > 0) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.mCheckStates.get(i) == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri apkURI = FileProvider.getUriForFile(
                                    getActivity(), getActivity().getApplicationContext()
                                            .getPackageName() + ".my.package.name.provider", new File(appInfo.get(
                                            i).packageInfo.applicationInfo.publicSourceDir));
                            files.add(apkURI);
                        } else {
                            files.add(Uri.fromFile(new File(appInfo.get(i).packageInfo.applicationInfo.publicSourceDir)));
                        }
                    }
                }
            }
        }
        if (files.size() > 0) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            // Grants the receiving app read access to the content URIs in the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "No app selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gives every row the same tick, so ticking select-all selects all entries and unticking it
     * clears them all.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the checkbox itself rather than isChecked; both give the same value here.
        if (selectAll.isChecked()) {
            for (int i = 0; i < appInfo.size(); i++)
                adapter.mCheckStates.put(i, true);
        } else {
            for (int i = 0; i < appInfo.size(); i++)
                adapter.mCheckStates.put(i, false);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Acts only when action is APP_INSTALL: it marks the entries whose package is now installed,
     * clears the ticks, tells the host and goes back to NORMAL.
     */
    @Override
    public void onResume() {
        super.onResume();
        switch (action) {
            case APP_INSTALL:
                for (int i = 0; i < forInstall.size(); i++) {
                    String requestedPackageName = forInstall.get(i).packageName;
                    boolean isPresent = isAppPresent(requestedPackageName, getActivity());
                    if (isPresent) {
                        for (int index = 0; index < appInfo.size(); index++) {
                            // Matches by package name, so every entry of that package is marked
                            // Installed, e.g. two backups of one app at different versions.
                            if (appInfo.get(index).packageName.equals(forInstall.get(i).packageName)) {
                                appInfo.get(index).isArchived = "Installed";
                            }
                        }
                    }
                }
                for (int index = 0; index < appInfo.size(); index++)
                    adapter.mCheckStates.put(index, false);
                adapter.notifyDataSetChanged();
                communicator.updateInstalled();
                // Resetting action here means a later resume with no new install does nothing.
                action = NORMAL;
                selectAll.setChecked(false);
                break;
            case NORMAL:
                break;
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that isn't installed, and that
     * exception becomes false.
     */
    public static boolean isAppPresent(String packageName, Context context) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

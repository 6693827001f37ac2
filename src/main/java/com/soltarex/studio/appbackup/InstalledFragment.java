/*
 * Lists installed apps with a check box per row and runs backup, share, uninstall and per-app
 * actions on them. InstalledProvider loads the list asynchronously and hands it to
 * mInstalledResult, which calls refresh to copy it into appInfo, the same list object the
 * ApkAdapter shows. onViewCreated must therefore run before update or any click handler. Row ticks
 * live in adapter.mCheckStates keyed by row position, and the bulk actions pair position i with
 * appInfo.get(i). Backups run in the two copy tasks, uninstalls go through the system uninstall
 * screen with results handled in onActivityResult, and both paths call communicator.updateArchive.
 */
package com.soltarex.studio.appbackup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import java.util.ArrayList;

/**
 * One object handles the selectAll box, the button clicks, and taps and long presses on list rows;
 * onClick tells the buttons apart by view id.
 */
public class InstalledFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * The adapter keeps a reference to this list, so refresh and onActivityResult change it in
     * place rather than replacing it.
     */
    public ArrayList<AppInfo> appInfo = new ArrayList<>();
    /**
     * Holds the apps whose uninstall was requested and that have not yet been confirmed gone in
     * onActivityResult.
     */
    ArrayList<AppInfo> appForDelete = new ArrayList<>();
    RelativeLayout refresh,share,delete,isArchived;
    CheckBox selectAll;
    Button backup;
    ApkAdapter adapter;
    ListView apkList;
    Communicator communicator;
    InstalledProvider mInstalledProvider;
    InstalledResult mInstalledResult;
    ProgressBar progressBar;
    FrameLayout progressBarHolder;
    /**
     * The request code that onActivityResult checks to recognise results from the uninstall
     * screens.
     */
    int REQUEST_UNINSTALL = RequCode.delete_app;

    public InstalledFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.installed_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isArchived = view.findViewById(R.id.isArchived);
        isArchived.setVisibility(View.GONE);
        share = view.findViewById(R.id.share);
        share.setOnClickListener(this);
        delete = view.findViewById(R.id.delete);
        delete.setOnClickListener(this);
        refresh = view.findViewById(R.id.refresh);
        selectAll = view.findViewById(R.id.selectAll);
        selectAll.setOnCheckedChangeListener(this);
        backup = view.findViewById(R.id.backup);
        backup.setOnClickListener(this);
        apkList = view.findViewById(R.id.applist);
        apkList.setOnItemClickListener(this);
        apkList.setOnItemLongClickListener(this);
        refresh.setOnClickListener(this);
        progressBarHolder = view.findViewById(R.id.progressBarHolder);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // The adapter is built on this.appInfo, which is still empty here; rows appear once the
        // provider's callback runs refresh.
        adapter = new ApkAdapter(getActivity(), appInfo);
        apkList.setAdapter(adapter);
        // The cast throws ClassCastException if the host activity does not implement Communicator.
        communicator = (Communicator) getActivity();


        // Runs when the provider has the installed list: refresh fills and shows the list, then
        // the spinner is hidden.
        mInstalledResult = new InstalledResult() {
            @Override
            public void getInstalled(ArrayList<AppInfo> appInfo) {
                refresh(appInfo);
                progressBar.setVisibility(View.GONE);
            }
        };

        mInstalledProvider = new InstalledProvider(getActivity(), mInstalledResult);
        mInstalledProvider.getInstalledAPK();

    }

    /**
     * Hides both the list and the empty view while loading; refresh makes one of them visible
     * again when the provider reports back.
     */
    public void update() {
        progressBar.setVisibility(View.VISIBLE);
        apkList.setVisibility(View.GONE);
        isArchived.setVisibility(View.GONE);
        mInstalledProvider.getInstalledAPK();
    }


    //Checks if network is connected
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, giving false.
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Copies the items one by one into the existing list so the adapter keeps the same list
     * object.
     */
    void refresh(ArrayList<AppInfo> appInfo) {
        this.appInfo.clear();
        for (int i = 0; i < appInfo.size(); i++) {
            this.appInfo.add(appInfo.get(i));
        }
        // Every check state is cleared for the new list, also when selectAll is already unchecked
        // and its listener doesn't fire.
        for (int i = 0; i < this.appInfo.size(); i++) {
            adapter.mCheckStates.put(i, false);
        }
        selectAll.setChecked(false);
        adapter.notifyDataSetChanged();
        // isArchived doubles as the empty-list indicator, shown only when no apps were found.
        if (this.appInfo.size() > 0) {
            apkList.setVisibility(View.VISIBLE);
            isArchived.setVisibility(View.GONE);
        } else {
            apkList.setVisibility(View.GONE);
            isArchived.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stores someInt in the arguments Bundle under the key "someInt", which is kept when the
     * system recreates the fragment.
     */
    public static InstalledFragment newInstance(int someInt) {
        InstalledFragment installedFragment = new InstalledFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        installedFragment.setArguments(args);
        return installedFragment;
    }

    /**
     * Reads selectAll's own state rather than isChecked; since only selectAll uses this listener,
     * the two agree. Every position from 0 to appInfo.size() - 1 is set the same way.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (selectAll.isChecked()) {
            for (int i = 0; i < appInfo.size(); i++) {
                adapter.mCheckStates.put(i, true);
            }
            adapter.notifyDataSetChanged();
        } else {
            for (int i = 0; i < appInfo.size(); i++) {
                adapter.mCheckStates.put(i, false);
            }
            adapter.notifyDataSetChanged();
        }
    }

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
                // Collects the PackageInfo of every ticked row in row order; this list is passed
                // to the copy task and changed there.
                ArrayList<PackageInfo> packInfo = new ArrayList<PackageInfo>();
                if (adapter != null && adapter.getCount() > 0) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.mCheckStates.get(i)) {
                            packInfo.add(appInfo.get(i).packageInfo);
                        }
                    }
                }

                if (packInfo != null && packInfo.size() > 0) {
                    // The copy runs asynchronously, and its onPostExecute reads and clears the
                    // same check states later.
                    new CopyFileInBackground(getActivity(), appInfo, packInfo, adapter).execute();
                    // Unticks select all without clearing the ticks that the copy task reads to
                    // mark the rows.
                    selectAll.setOnCheckedChangeListener(null);
                    selectAll.setChecked(false);
                    selectAll.setOnCheckedChangeListener(this);
                    // updateArchive is called right after the task starts, before any file has
                    // finished copying.
                    communicator.updateArchive();
                } else {
                    Toast.makeText(getActivity(), "No App selected", Toast.LENGTH_SHORT).show();
                }
                break;

            // Starts one uninstall screen per ticked row, all with the same request code;
            // appForDelete records every one of them so onActivityResult can check each.
            case R.id.delete:
                appForDelete.clear();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.mCheckStates.get(i)) {
                        appForDelete.add(appInfo.get(i));
                        Uri packageURI = Uri.parse("package:" + appInfo.get(i).packageName);
                        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
                        startActivityForResult(uninstallIntent, REQUEST_UNINSTALL);
                    }
                }
                break;
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
        // The option order must match the switch cases 0 to 5 in the click handler below; reorder
        // both together.
        CharSequence[] option = {"Backup", "Launch", "Uninstall", "App Info", "Share market link", "On Google play"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(appInfo.get(position).icon);
        builder.setTitle(appInfo.get(position).title);
        builder.setItems(option, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    // The single-file task matches rows by package name and ignores ticks.
                    // Unchecking selectAll here, with its listener still attached, clears every
                    // tick.
                    case 0:
                        ArrayList<PackageInfo> packInfo = new ArrayList<PackageInfo>();
                        packInfo.add(appInfo.get(position).packageInfo);
                        if (packInfo != null && packInfo.size() > 0) {
                            new CopySingleFileInBackground(getActivity(), appInfo, packInfo, adapter).execute();
                            selectAll.setChecked(false);
                            communicator.updateArchive();
                        } else {
                            Toast.makeText(getActivity(), "No App selected", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(appInfo.get(position).packageName);
                        // Apps without a launcher activity have no launch intent
                        if (launchIntent != null) {
                            startActivity(launchIntent);
                        }
                        break;
                    // Replaces any pending apps in appForDelete with this one before showing its
                    // uninstall screen.
                    case 2:
                        appForDelete.clear();
                        String packageName = appInfo.get(position).packageName;
                        appForDelete.add(appInfo.get(position));
                        Uri packageURI = Uri.parse("package:" + packageName);
                        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
                        startActivityForResult(uninstallIntent, REQUEST_UNINSTALL);
                        break;
                    case 3:
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + appInfo.get(position).packageName));
                            startActivity(intent);
                        } catch ( ActivityNotFoundException e ) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                        }
                        break;
                    // Shares the Play Store link as plain text through a chooser; case 5 opens the
                    // same link with ACTION_VIEW instead.
                    case 4:
                        final String appPackageName = appInfo.get(position).packageName;
                        String playUrl = "https://play.google.com/store/apps/details?id=" + appPackageName;
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, playUrl);
                        sendIntent.setType("text/plain");
                        Intent chooser = Intent.createChooser(sendIntent, "Share via");
                        startActivity(chooser);
                        break;
                    case 5:
                        final String appPackagePlayStore = appInfo.get(position).packageName;
                        String playUrlOpen = "https://play.google.com/store/apps/details?id=" + appPackagePlayStore;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playUrlOpen)));
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // Consumed, so the release doesn't also toggle the row's check state.
        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // A tap toggles the row's tick; the adapter redraws to show the new state.
        if (adapter.mCheckStates.get(position)) {
            adapter.mCheckStates.put(position, false);
            adapter.notifyDataSetChanged();
        } else {
            adapter.mCheckStates.put(position, true);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Sends the installed APK file of every ticked row in one ACTION_SEND_MULTIPLE intent with the
     * APK MIME type.
     */
    void shareApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
        intent.setType("application/vnd.android.package-archive");
        ArrayList<Uri> files = new ArrayList<Uri>();
        if (adapter != null && adapter.getCount() > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.mCheckStates.get(i)) {
                    // On N and above the file is shared through the app's FileProvider.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // getUriForFile throws IllegalArgumentException unless the authority
                        // matches a registered FileProvider and the file lies under one of its
                        // configured paths.
                        files.add(FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext()
                                .getPackageName() + ".my.package.name.provider", new File(appInfo.get(i).packageInfo.applicationInfo.publicSourceDir)));
                    }else {
                        files.add(Uri.fromFile(new File(appInfo.get(i).packageInfo.applicationInfo.publicSourceDir)));
                    }
                }
            }
        }
        if (files != null && files.size() > 0) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            // Grants the receiving app read access to the content URIs in the stream list.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "No App selected", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any uninstall result, even a cancel, triggers a recheck of which packages still exist.
        // Apps that are gone leave appForDelete; the rest wait for their own results.
        if (requestCode == REQUEST_UNINSTALL) {
            // For each pending app, asks PackageManager whether it is still installed.
            for (int i = 0; i < appForDelete.size(); i++) {
                String packageName = appForDelete.get(i).packageName;
                boolean isPresent = isAppPresent(packageName, getActivity());
                if (!isPresent) {
                    // Removes the rows whose package name matches the app that is gone.
                    for (int j = 0; j < appInfo.size(); j++) {
                        if (appInfo.get(j).packageName.equals(appForDelete.get(i).packageName)) {
                            appInfo.remove(j);
                        }
                    }
                    // The decrement keeps the loop on the element that shifts into slot i. With
                    // [A, B], if A is gone, B moves to 0, i becomes -1, and ++ makes it 0 again.
                    appForDelete.remove(i--);
                }
            }
            // Removals shift positions, so every tick is cleared rather than left on the wrong
            // rows.
            for (int j = 0; j < appInfo.size(); j++) {
                adapter.mCheckStates.put(j, false);
            }
            adapter.notifyDataSetChanged();
            if (appInfo.size() == 0) {
                isArchived.setVisibility(View.VISIBLE);
            }
            communicator.updateArchive();
        }
    }



    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed, which
     * yields false; other exceptions propagate.
     */
    public static boolean isAppPresent(String packageName, Context context) {
        boolean found = true;
        try
        {
            context.getPackageManager().getApplicationInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            found = false;
        }

        return found;
    }
}

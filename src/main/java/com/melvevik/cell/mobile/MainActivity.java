/*
 * Runs the main screen of an Android app that records measurement projects from a Bluetooth LE
 * sensor. Drawer selections swap fragments into one content frame, and static fields track the
 * open entry id and the one before it. Connecting runs a device scan activity, binds a Bluetooth
 * service and listens for its broadcasts. Each data broadcast names a characteristic, whose value
 * becomes a static potential, temperature or battery figure before the project fragment refreshes,
 * and a timer watchdog restarts on every reading. The share menu exports the current project's
 * samples as CSV or text, either to a temp file sent through a filtered chooser or to a file named
 * in the save dialog.
 */
package com.melvevik.cell.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvevik.cell.mobile.utility.DeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the drawer host for its base class and as the callback target of the save-file dialog,
 * whose onCanSave check runs before onConfirmSave writes the chosen export.
 */
public class MainActivity extends AbstractNavDrawerActivity implements
        FileSaveFragment.Callbacks {

    /**
     * Intent extra keys read from the scan activity's result in onActivityResult, giving the
     * chosen device's address and name.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the sensor scan, the
     * share chooser and load results apart by these, so they must stay distinct.
     */
    private static final int REQUEST_SENSOR = 1;
    private static final int SHARE_FILE = 10;
    private static final int REQUEST_LOAD = 1234;
    /**
     * Drawer ids of the open entry and the one before it; being static, they are shared by every
     * instance and outlive activity re-creation within the process. onNavItemSelected ignores a
     * repeat of the current id, and several paths fall back to the previous one.
     */
    private static int currentOpenedFragment;
    private static int lastOpenedFragment;
    /**
     * Set in onCreate and used by dialogs and the exit handler as the activity; it points at the
     * newest instance.
     */
    public static Context mContext;
    /**
     * Static flag set by updateConnectionState and cleared in onDestroy; it decides whether the
     * sensor entry connects or disconnects.
     */
    static boolean mConnected = false;
    SharedPreferences preferences;
    public static SharedPreferences sharedSettings;
    /**
     * The project that exports, the setup screen and the potential formula work on; null until one
     * is created or loaded.
     */
    public static Project currentProject;
    /**
     * Latest reading derived in displayPotentialData and displayTemperatureData, rounded to one
     * decimal and static so other classes can read it.
     */
    public static double currentSensorValue;
    public static double currentSensorTemp;
    public ProjectDataSource projectDS;
    public SampleDataSource sampleDS;
    /**
     * Running sum of battery voltages between icon updates, reset to 0.0 after each update and
     * while charging.
     */
    public static double currentSensorBattery;
    public Fragment newProjectFragment;
    public Fragment loadProjectFragment;
    public Fragment configFragment;
    public Fragment projectFragment;
    /**
     * True once projectFragment has been added to the content frame; after that, selecting the
     * project entry again only calls its onResume instead of adding it a second time.
     */
    public boolean isInit = false;
    Resources res;
    /**
     * File format chosen in the share grid; cleared each time the share dialog opens, and read by
     * share, save and onConfirmSave.
     */
    String selectedSaveOption = "";
    /**
     * Watchdog timer restarted on each sensor reading by resetDisconnectTimeout; null until the
     * first reading.
     */
    Timer disconnectTimeout = null;
    Stack<Integer> fragmentStack;
    /**
     * Count of battery readings summed into currentSensorBattery since the last icon update, from
     * 0 to 5.
     */
    private int indexBattery = 0;
    private Menu mainMenu;
    private String mDeviceName;
    private String mDeviceAddress;
    private NavDrawerAdapter navDrawerAdapter;
    private NavMenuItem sensorNavItem;
    private BluetoothService mBluetoothLeService;
    private BluetoothGattCharacteristic mCharacteristicADC;
    private BluetoothGattCharacteristic mCharacteristicTemperature;
    private BluetoothGattCharacteristic mCharacteristicBattery;
    private BluetoothGattCharacteristic mCharacteristicBatteryCharge;
    private BluetoothGattCharacteristic mCharacteristicFirmwareVersion;
    /**
     * True until the first battery reading after a connect or after charging; that reading updates
     * the icon at once instead of waiting for five.
     */
    private boolean firstBatterySignal = true;
    /**
     * Export written by shareDialog; deleted once the share chooser returns RESULT_OK.
     */
    private File tempFile;
    Timer sensorConnectTimer = null;

    private final String TAG = "BLE";

    /**
     * Back never pops fragments here; it always asks for exit confirmation.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Builds the drawer entries and layout ids for the base activity. Headers and items share the
     * id space handled in onNavItemSelected: items 1, 2, 4, 5, 6 and 7 map to its cases, while
     * headers reuse 0 and 3. The sensor item is kept in a field so updateConnectionState can
     * switch its label between connect and disconnect.
     */
    @Override
    protected NavDrawerActivityConfiguration getNavDrawerConfiguration() {
        res = getResources();

        // Created apart from the array so its label can be changed later; the adapter is notified
        // after each change.
        sensorNavItem = NavMenuItem.create(6, res.getString(R.string.connect), null, false, this);

        NavDrawerItem[] menu = new NavDrawerItem[]{
                NavMenuSection.create(0, res.getString(R.string.project)),
                NavMenuItem.create(1, res.getString(R.string.new_project), null, false, this),
                NavMenuItem.create(2, res.getString(R.string.load_project), null, false, this),
                NavMenuSection.create(3, res.getString(R.string.current_project)),
                NavMenuItem.create(4, res.getString(R.string.setup_current_project), null, false, this),
                NavMenuItem.create(5, res.getString(R.string.project), null, false, this),
                NavMenuSection.create(0, res.getString(R.string.sensor)),
                sensorNavItem,
                NavMenuSection.create(0, ""),
                NavMenuItem.create(7, res.getString(R.string.about), null, false, this),
        };

        // Kept as a field because notifyDataSetChanged must be called on it whenever the sensor
        // item label changes.
        navDrawerAdapter = new NavDrawerAdapter(this, R.layout.navdrawer_item, menu);

        NavDrawerActivityConfiguration navDrawerActivityConfiguration = new NavDrawerActivityConfiguration();
        navDrawerActivityConfiguration.setMainLayout(R.layout.activity_main);
        navDrawerActivityConfiguration.setDrawerLayoutId(R.id.drawer_layout);
        navDrawerActivityConfiguration.setLeftDrawerId(R.id.left_drawer);
        navDrawerActivityConfiguration.setNavItems(menu);
        navDrawerActivityConfiguration.setDrawerShadow(R.drawable.shadow);
        navDrawerActivityConfiguration.setDrawerOpenDesc(R.string.drawer_open);
        navDrawerActivityConfiguration.setDrawerCloseDesc(R.string.drawer_close);
        navDrawerActivityConfiguration.setBaseAdapter(navDrawerAdapter);

        return navDrawerActivityConfiguration;
    }

    /**
     * Loads the project by id from projectDS and shows its name in the header view before storing
     * it; unlike setCurrentProject, it neither notifies the project fragment nor updates the
     * timestamp.
     */
    public void setCurrentProjectById(long id) {
        Project p = projectDS.getById(id);
        TextView project_name = (TextView) findViewById(R.id.project_name);
        project_name.setText(p.getName());
        currentProject = p;
    }
    /**
     * Makes p current, shows its name, tells the project fragment the project is loaded, and
     * updates the project's timestamp in projectDS through updateTS.
     */
    public void setCurrentProject(Project p) {
        currentProject = p;
        TextView project_name = (TextView) findViewById(R.id.project_name);
        project_name.setText(p.getName());
        ((ProjectFragment) projectFragment).projectLoaded();
        if (p != null) {
            projectDS.updateTS(currentProject.getId());
        }
    }

    /**
     * Click handlers taking a View forward to the project fragment; the cast holds because
     * onCreate creates projectFragment as a ProjectFragment.
     */
    public void nextPrevPoint(View v) {
        ((ProjectFragment) projectFragment).nextPrevPoint(v);
    }

    public void storeChangePoint(View v) {
        ((ProjectFragment) projectFragment).storeChangePoint(v);
    }
    /**
     * Swaps the content for a drawer selection. A repeat of the open id returns at once, which is
     * why onPause zeroes currentOpenedFragment. For ids other than 8 and 9, the config,
     * new-project and load-project fragments are removed first, each in its own transaction, so
     * only the newly chosen one is added. The project fragment is never removed, only added once.
     */
    @Override
    protected void onNavItemSelected(int id) {
        Log.i("alex", "open item" + id);

        if (id == currentOpenedFragment)
            return;
        // Recorded before switching so the sensor and about entries, which show no screen, and
        // activity results can return to it.
        lastOpenedFragment = currentOpenedFragment;
        currentOpenedFragment = id;

        FragmentManager frag = getFragmentManager();
        if (id != 8 && id != 9) {
            frag.beginTransaction().remove(configFragment).commit();
            frag.beginTransaction().remove(newProjectFragment).commit();
            frag.beginTransaction().remove(loadProjectFragment).commit();
        }

        manageMenuItems(id);

        switch (id) {
            case 1: // new project
                frag.beginTransaction().add(R.id.content_frame, newProjectFragment).commit();
                setTitle(R.string.new_project);
                break;

            case 2: // load project
                frag.beginTransaction().add(R.id.content_frame, loadProjectFragment).commit();
                setTitle(R.string.load_project);
                break;

            // With no project, an alert is shown instead and nothing is added to the frame.
            case 4: // setup current project
                if (currentProject == null) {
                    noProjectSelected();
                    return;
                }
                frag.beginTransaction().add(R.id.content_frame, configFragment).commit();
                setTitle(R.string.setup);
                break;

            // The project fragment is added only the first time; since it is never removed, later
            // selections call its onResume directly to refresh it.
            case 5: // current project
                if (!isInit) {
                    frag.beginTransaction().add(R.id.content_frame, projectFragment).commit();
                    isInit = true;
                } else {

                    projectFragment.onResume();

                }
                setTitle(res.getString(R.string.app_name));
                break;

            // Disconnecting unregisters the GATT receiver before telling the service, so no
            // further updates reach the handlers; onResume registers it again. The open id falls
            // back to the previous one because this entry shows no screen, and battery averaging
            // restarts with the next connection.
            case 6: // connect / disconnect sensor
                if (mConnected) {
                    updateConnectionState(R.string.disconnected);
                    unregisterReceiver(mGattUpdateReceiver);
                    mBluetoothLeService.disconnect();
                    currentOpenedFragment = lastOpenedFragment;
                    ((ProjectFragment) projectFragment).resetRealTime();
                    firstBatterySignal = true;
                    // The watchdog starts with the first data, which may not have come yet.
                    if (disconnectTimeout != null)
                        disconnectTimeout.cancel();

                } else {

                    // Connecting starts with device selection; the result arrives in
                    // onActivityResult under REQUEST_SENSOR, which binds the service.
                    Intent intent = new Intent(MainActivity.this, DeviceScanActivity.class);
                    startActivityForResult(intent, REQUEST_SENSOR);
                }
                break;

            case 7: // about
                showAboutDialog();
                // The about entry only shows a dialog, so the previous entry counts as open again.
                currentOpenedFragment = lastOpenedFragment;
                break;
        }
    }

    /**
     * Shows an alert whose single OK button has an empty handler, so OK only closes it.
     */
    private void noProjectSelected(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setTitle(res.getString(R.string.oops));
        alertDialogBuilder.setMessage(res.getString(R.string.no_project_selected_create_or_load));
        alertDialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Returns when the options menu is not yet created; past that check it changes nothing for any
     * id.
     */
    private void manageMenuItems(int id) {

        if (mainMenu == null)
            return;

    }

    /**
     * Returns true as soon as any network reported by the connectivity service is in CONNECTED
     * state; false when the service is missing, returns no list, or nothing is connected.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

        }
        return false;
    }

    /**
     * Order matters: the fragments and data sources must exist before selectItem(5) runs, since
     * the drawer handlers use them. Both data sources are opened here and stay open for the
     * activity's life.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Constructed only for its side effects with this context; the instance is not kept.
        new MelvevikConfig(this);

        mContext = this;
        configFragment = new ConfigFragment();
        projectFragment = new ProjectFragment();
        newProjectFragment = new NewProjectFragment();
        loadProjectFragment = new LoadProjectFragment();

        projectDS = new ProjectDataSource(this);
        projectDS.open();

        sampleDS = new SampleDataSource(this);
        sampleDS.open();

        // Private preferences read by the about dialog for the customer name; static so other
        // classes can reach it.
        sharedSettings = mContext.getSharedPreferences("melvevik-cell-mobile", Context.MODE_PRIVATE);

        // Only a fresh start selects the project entry; on re-creation the fragment manager
        // restores the fragments already added.
        if (savedInstanceState == null)
            selectItem(5);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Kept so battery, connection and permission code can find menu items later; those updates
        // look items up through mainMenu.
        mainMenu = menu;
        manageMenuItems(currentOpenedFragment);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.i("alex", "menu click" + item.getItemId());
        // The probe status icon goes through selectItem(7); the share item builds a dialog with a
        // format grid.
        switch (item.getItemId()) {
            case R.id.menu_probe_status:
                selectItem(7);
                break;
            case R.id.menu_share:
                // custom dialog

                LayoutInflater layoutInflater
                        = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View popupView = layoutInflater.inflate(R.layout.popup_save, null);
                GridView gridView = (GridView) popupView.findViewById(R.id.gridview);
                gridView.setAdapter(new GridAdapter(MainActivity.this));

                // The grid is inflated before this check, but without a project only the toast
                // appears, and true marks the click as handled.
                if (currentProject == null) {
                    Toast.makeText(MainActivity.this, R.string.no_project_to_share, Toast.LENGTH_SHORT).show();
                    return true;
                }
                    // Grid positions map onto the extension names array, so the grid adapter must
                    // list the formats in the same order.
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v,
                                                int position, long id) {
                            selectedSaveOption = MelvevikConfig.SAVE_EXTENSIONS_NAME[position];
                        }
                    });

                // Buttons get null listeners here and real ones in onShow. AlertDialog buttons
                // close the dialog on any click, while a listener set on the Button itself after
                // showing keeps it open when no format was chosen.
                final AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.share_save_project)
                        .setView(popupView)

                        .setPositiveButton(R.string.share, null)
                        .setNeutralButton(R.string.save, null)

                        .setNegativeButton(R.string.cancel, null)
                        .create();
                // Cleared before every show so a format picked in an earlier dialog does not carry
                // over.
                selectedSaveOption = "";
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button p = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        p.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Share writes the temp export and opens the chooser; an
                                // IOException only produces a toast, and the dialog is dismissed
                                // in both cases.
                                if (selectedSaveOption != "") {
                                    try {
                                        shareDialog();
                                    } catch (IOException e) {
                                        Toast.makeText(mContext, R.string.cannot_save, Toast.LENGTH_SHORT).show();
                                    }
                                    // dismiss once everything is OK.
                                    dialog.dismiss();
                                } else {
                                    Toast toast = Toast.makeText(mContext, R.string.please_select_format, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        });

                        Button n = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        n.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Save opens the file-name dialog; the write itself happens later
                                // in onConfirmSave.
                                if (selectedSaveOption != "") {
                                    saveDialog();
                                    // dismiss once everything is OK.
                                    dialog.dismiss();
                                } else {
                                    Toast toast = Toast.makeText(mContext, R.string.please_select_format, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        });
                    }
                });
                // Without write permission the dialog is not shown here. The permission result for
                // REQUEST_WRITE_STORAGE comes back through this menu path to open it.
                if (DeviceManager.checkWriteStoragePermission(MainActivity.this))
                    dialog.show();
                break;
        }



        // Both handled items fall through to the base class's result instead of returning true.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens the file-name dialog for the chosen format. A title is set for csv and txt only; any
     * other format keeps titleId 0. The default name is the project name lower-cased with spaces
     * turned to underscores, so "North Pier 2" becomes "north_pier_2", and the extension is passed
     * as ".csv" or ".txt".
     */
    private void saveDialog() {

        int titleId = 0;

        if (selectedSaveOption.equals("csv")) {
            titleId = R.string.save_project_csv;
        } else if (selectedSaveOption.equals("txt")) {
            titleId = R.string.save_project_txt;
        }

        String key = "." + selectedSaveOption;

        FileSaveFragment frag = FileSaveFragment.newInstance(key,
                R.string.ok,
                R.string.cancel,
                titleId,
                currentProject.getName().toLowerCase().replace(" ", "_"),
                R.drawable.save_sdcard);
        // The fragment is tagged with the format string; onConfirmSave later reads
        // selectedSaveOption, not the tag.
        frag.show(getFragmentManager(), selectedSaveOption);

    }

    /**
     * Writes the current project to a temp file in a folder named by the project's canonical name
     * under the tmp path, then opens a chooser limited to selected share targets.
     */
    private void shareDialog() throws IOException {

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        String shareText = "";
        tempFile = null;
        // Both formats create the folder and an empty file if they are missing; exportCSV or
        // exportTxt then overwrites the file in full. A failed createNewFile is only logged, and
        // any IOException from the export reaches the caller.
        if (selectedSaveOption.equals("csv")) {
            sendIntent.setType("text/plain");
            File csvFolder = new File(MelvevikConfig.SDCARD_TMP_PATH + "/" + currentProject.getCanonicalName());
            if (!csvFolder.exists()) {
                csvFolder.mkdirs();
            }
            tempFile = new File(MelvevikConfig.SDCARD_TMP_PATH + "/" + currentProject.getCanonicalName() + "/" + "data.csv");
            if (!tempFile.exists()) {
                try {
                    tempFile.createNewFile();
                } catch (IOException e) {
                    Log.e("IOException", "csv file not created");
                }
            }
            exportCSV(MelvevikConfig.SDCARD_TMP_PATH + "/" + currentProject.getCanonicalName() + "/" + "data.csv");
            shareText = res.getString(R.string.share_project_csv);
        } else if (selectedSaveOption.equals("txt")) {
            sendIntent.setType("text/plain");
            File txtFolder = new File(MelvevikConfig.SDCARD_TMP_PATH + "/" + currentProject.getCanonicalName());
            if (!txtFolder.exists()) {
                txtFolder.mkdirs();
            }
            tempFile = new File(MelvevikConfig.SDCARD_TMP_PATH + "/" + currentProject.getCanonicalName() + "/" + "data.txt");
            if (!tempFile.exists()) {
                try {
                    tempFile.createNewFile();
                } catch (IOException e) {
                    Log.e("IOException", "txt file not created");
                }
            }
            exportTxt(MelvevikConfig.SDCARD_TMP_PATH + "/" + currentProject.getCanonicalName() + "/" + "data.txt");
            shareText = res.getString(R.string.share_project_txt);
        }

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        // Every activity that accepts ACTION_SEND for text/plain is considered; each gets its own
        // explicit intent carrying the file URI.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(sendIntent, 0);
        String packageName;
        Uri uri;
        Intent targetedShareIntent;


        for (ResolveInfo info : resInfos) {
            packageName = info.activityInfo.packageName;
            targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            if (selectedSaveOption.equals("csv")) {
                targetedShareIntent.setType("text/plain");
                // The URI comes from the app's FileProvider authority; receivers get read and
                // write access both through intent flags and through grantUriPermission to their
                // package.
                uri = FileProvider.getUriForFile(this, "com.melvevik.cell.mobile.provider", tempFile);
            } else if (selectedSaveOption.equals("txt")) {
                targetedShareIntent.setType("text/plain");
                uri = FileProvider.getUriForFile(this, "com.melvevik.cell.mobile.provider", tempFile);
            } else {
                uri = null;
            }
            targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.export_project_colon) + " " + currentProject.getName());
            targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, res.getString(R.string.export_project_colon) + " " + currentProject.getName());
            targetedShareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            targetedShareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            targetedShareIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
            targetedShareIntent.setPackage(packageName);
            // Only a fixed set of five package names is offered, and within them one clipboard
            // activity is left out, so targets outside this set never appear.
            if (packageName.equals("com.android.bluetooth") || packageName.equals("com.dropbox.android") || packageName.equals("com.google.android.email") || packageName.equals("com.google.android.gm") || packageName.equals("com.google.android.apps.docs")) {
                Log.e("gia", info.activityInfo.name);
                if (!info.activityInfo.name.equals("com.google.android.apps.docs.app.SendTextToClipboardActivity"))
                    targetedShareIntents.add(targetedShareIntent);

            }

        }

        // A bare ACTION_SEND is appended so the list is never empty when its first entry is taken
        // as the chooser's main intent. With targets A and B kept, the list is [A, B, bare]; A is
        // wrapped by createChooser and [B, bare] become initial intents. With none kept, only the
        // bare intent is wrapped.
        Intent dummy = new Intent(android.content.Intent.ACTION_SEND);
        targetedShareIntents.add(dummy);

        Intent chooser = Intent.createChooser(targetedShareIntents.remove(0), shareText);

        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        // Started for a result so onActivityResult can delete tempFile under SHARE_FILE.
        startActivityForResult(chooser, SHARE_FILE);

    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or less, then closes both streams.
     */
    public void copy(String source, String target) throws IOException {
        InputStream in = new FileInputStream(new File(source));
        OutputStream out = new FileOutputStream(new File(target));
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Copies until end of stream (-1) and leaves both streams open; the caller closes them.
     */
    static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Builds the whole CSV in one string and writes it in one call, replacing the file. Layout:
     * four header lines, a line holding one comma, a "Test Data" line, column titles, a row of
     * dashes, then one row per sample. A sample numbered 3 with potential -567.3, temperature 27.0
     * and comment "ok" becomes "3,-567.3,27.0 ,ok".
     */
    private void exportCSV(String path) throws IOException {
        List<Sample> samples = sampleDS.getAllSamplesByProjectId(currentProject.getId());
        SimpleDateFormat localDateFormat = new SimpleDateFormat(res.getString(R.string.date_format));
        // The creation date is stored in seconds and multiplied by 1000 into the milliseconds
        // SimpleDateFormat expects; the pattern comes from a string resource.
        String localDate = localDateFormat.format(currentProject.getCreateDate() * 1000L);
        String tcEnable = currentProject.getTC() ? "On" : "Off";
        String csvProjectData = "Project Name: " + currentProject.getName() +
                "\nTemperature Correction: " + tcEnable +
                "\nDate Created: " + localDate + "\n" +
                "Description: " + currentProject.getDescription() +
                "\n,\nTest Data";

        csvProjectData += "\n" + "Point Number" + "," + "Potential" + "," + "Temperature" + "," + "Comment";

        csvProjectData += "\n" + "-------------------------------------" + "," + "-------------------------------------" + "," + "-------------------------------------" + "," + "-------------------------------------";
        for (Sample s : samples) {
            csvProjectData += "\n" + s.getNumber() + "," + s.getPotential() + "," + s.getTemp() + " ," + s.getComment();
        }

        File file = new File(path);
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        try {

            // getBytes uses the platform default charset. Write errors are logged and rethrown to
            // the caller, which shows its own toast.
            outputStream.write(csvProjectData.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            Log.d("alex", "write file error : " + e.getMessage());
            throw e;
        }

        // Asks the media scanner to index the new file so it shows to other apps browsing storage.
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null,
                null);

    }

    /**
     * Same write path as exportCSV with a simpler body: a "Project Name" line, then "point
     * N,potential" per sample, for example "point 3,-567.3".
     */
    private void exportTxt(String path) throws IOException {
        List<Sample> samples = sampleDS.getAllSamplesByProjectId(currentProject.getId());
        String txtCellMobile = "Project Name " + currentProject.getName() + "\n";
        for (Sample s : samples) {
            txtCellMobile += "point " + s.getNumber() + ("," + s.getPotential()) + "\n";
        }
        File file = new File(path);
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        try {

            outputStream.write(txtCellMobile.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            Log.d("alex", "write file error : " + e.getMessage());
            throw e;
        }

        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null,
                null);

    }

    /**
     * Fills the about text from an HTML string resource, replacing {{version}} with the product
     * version and {{customer_name}} with the stored name or "unknown"; LinkMovementMethod makes
     * its links clickable. OK closes, the terms button opens a URL from resources, and the manual
     * button copies and opens a bundled PDF.
     */
    private void showAboutDialog() {

        String customer_name = sharedSettings.getString("customer_name", "unknown");

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_about, null);
        TextView tv = (TextView) popupView.findViewById(R.id.popup_about);

        tv.setText(Html.fromHtml(res.getString(R.string.about_content)
                .replace("{{version}}", MelvevikConfig.PRODUCT_VERSION)
                .replace("{{customer_name}}", customer_name)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(popupView);
        alertDialogBuilder.setTitle(R.string.about);
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.ok, null);

        alertDialogBuilder.setNeutralButton(R.string.terms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.terms_url)));
                startActivity(browserIntent);

            }
        });

        // Built up front because the click handler below needs a final builder for its error
        // dialog.
        final AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);

        alertDialogBuilder.setNegativeButton(R.string.user_manual, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AssetManager assetManager = getAssets();

                // The manual is copied from the assets into internal storage on each click,
                // replacing any older copy; a failed copy is only logged, and opening is still
                // attempted.
                File file = new File(getFilesDir(), "user_manual.pdf");


                // copy the bundled manual into internal storage
                OutputStream output = null;
                InputStream input = null;
                try {
                    input = assetManager.open("extra/user_manual.pdf");
                    output = openFileOutput(file.getName(), Context.MODE_PRIVATE);
                    copyFile(input, output);
                    input.close();
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }

                // Opens the PDF only when the read permission check passes; the FileProvider URI
                // with read and write grants lets a viewer app read the private file. When the
                // permission is granted later, onRequestPermissionsResult reopens the about
                // dialog.
                if (DeviceManager.checkReadStoragePermission(MainActivity.this)) {
                    //open pdf
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, "com.melvevik.cell.mobile.provider", file), "application/pdf");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No application to view PDFs
                        alertDialogBuilder2.setMessage(R.string.pdf_reader_not_installed);
                        alertDialogBuilder2.setTitle(R.string.error);
                        alertDialogBuilder2.setNeutralButton(R.string.ok, null);
                        AlertDialog alertDialog = alertDialogBuilder2.create();
                        alertDialog.show();
                    }
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Yes finishes the activity through the static context; No reselects the current entry through
     * selectItem.
     */
    public void showExitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.exit_confirm_message);
        alertDialogBuilder.setTitle(R.string.exit);
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) mContext).finish();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("alex", "current:" + currentOpenedFragment);
                selectItem(currentOpenedFragment);
            }
        });
        alertDialogBuilder.show();

    }

    /**
     * One-shot watchdog: once the configured disconnect timeout passes without a reset,
     * selectItem(7) runs. Timer tasks run on a background thread that must not touch views, so
     * they post to a Handler created here, bound to the calling thread's looper; calls come from
     * the broadcast receiver on the main thread.
     */
    private void setDisconnectTimeout() {
        final Handler handler = new Handler();
        disconnectTimeout = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        selectItem(7);
                        disconnectTimeout.cancel();
                    }
                });
            }
        };
        disconnectTimeout.schedule(doAsynchronousTask, MelvevikConfig.SENSOR_DISCONNECT_TIMEOUT);
    }

    /**
     * A cancelled Timer cannot schedule again, so each reset cancels the old one and
     * setDisconnectTimeout creates a new Timer. The watchdog therefore fires only after a full
     * timeout with no sensor data.
     */
    private void resetDisconnectTimeout() {

        if (disconnectTimeout != null)
            disconnectTimeout.cancel();

        setDisconnectTimeout();
    }

    /**
     * Bound in onActivityResult after a device is picked; the binder gives the local service
     * object, and a failed initialize finishes the activity. The device address and name are
     * assigned right after bindService returns, and this callback runs later on the main thread,
     * so both are already set here.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i("alex", mDeviceAddress);
            mBluetoothLeService = ((BluetoothService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e("alex", "Unable to initialize Bluetooth");
                finish();
            }

            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(mDeviceAddress, mDeviceName);
        }

        // Called when the service's process goes away; dropping the reference stops onResume from
        // reconnecting through it.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Log.i("alex", mDeviceAddress);
        }
    };

    /**
     * Maps service broadcasts onto UI updates: connect and disconnect change the status, discovery
     * subscribes to characteristics, and data broadcasts carry the changed characteristic's UUID
     * in EXTRA_DATA, while the values themselves are read from the service's fields.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("alex", "here : " + action);
            if ("com.melvevik.cell.ACTION_GATT_CONNECTED".equals(action)) {
                updateConnectionState(R.string.connected);
            } else if ("com.melvevik.cell.ACTION_GATT_DISCONNECTED".equals(action)) {
                updateConnectionState(R.string.disconnected);
            } else if ("com.melvevik.cell.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                displayGattServices(mBluetoothLeService.getSupportedGattServices());
            } else if ("com.melvevik.cell.ACTION_DATA_AVAILABLE".equals(action)) {
                displayData(intent.getStringExtra("com.melvevik.cell.EXTRA_DATA"));
            } else if ("com.melvevik.cell.ACTION_SIGNAL_AVAILABLE".equals(action)) {
                displayData(intent.getStringExtra("com.melvevik.cell.EXTRA_DATA"));
            }
        }
    };

    /**
     * A null UUID is ignored without touching the watchdog; any other value, even one matching no
     * branch, counts as sensor activity and restarts it.
     */
    private void displayData(String uuid) {
        if (uuid == null) {
            return;
        }
        resetDisconnectTimeout();

        if (uuid.equals(SensorAttributes.SENSOR_ADC)) {
            displayPotentialData();
        } else if (uuid.equals(SensorAttributes.SENSOR_TEMPERATURE)) {
            displayTemperatureData();
        } else if (uuid.equals(SensorAttributes.SENSOR_BATTERY)) {
            displayBatteryData();
        }

    }

    private void displayBatteryData() {

        updateBatteryStatus(mBluetoothLeService.sensor_battery);

    }

    /**
     * Potential is the negated millivolt reading minus 66, corrected by 0.65 per degree above 25.
     * With 500 mV at 27 degrees: -500 - 66 - 2 * 0.65 = -567.3; without correction it is -566.0.
     * The correction applies when the project enables it and also when no project is loaded.
     */
    private void displayPotentialData() {

        // Calculate Potential
        if (currentProject != null) {
            if (currentProject.getTC())
                currentSensorValue = (-1 * mBluetoothLeService.sensor_mv) - 66 - ((mBluetoothLeService.sensor_temperature - 25.0) * 0.65);
            else
                currentSensorValue = (-1 * mBluetoothLeService.sensor_mv) - 66;
        } else {
            currentSensorValue = (-1 * mBluetoothLeService.sensor_mv) - 66 - ((mBluetoothLeService.sensor_temperature - 25.0) * 0.65);
        }

        // Formatting with Locale.US keeps a dot as decimal separator, which Double.valueOf needs;
        // the result is rounded to one decimal, so -567.345 becomes -567.3.
        currentSensorValue = Double.valueOf(String.format(Locale.US, "%.1f", currentSensorValue));

        // Set Potential Label
        ((ProjectFragment) projectFragment).updateRealTime();

    }

    private void displayTemperatureData() {

        double raw_temp = mBluetoothLeService.sensor_temperature;
        // Same one-decimal rounding as the potential; the project fragment then refreshes both
        // values.
        currentSensorTemp = Double.valueOf(String.format(Locale.US, "%.1f", raw_temp));
        ((ProjectFragment) projectFragment).updateRealTime();
    }

    /**
     * Maps voltage to levels 0 to 4 at thresholds 3.88, 3.76, 3.68 and 3.5; 3.80 gives level 3 and
     * 3.40 gives 0. The level picks the drawable named "cell_battery_" plus the level, looked up
     * by name at run time, so all five drawables must exist.
     */
    private void updateBatteryIcon(double batteryVoltage) {
        int batteryLevel = 0;

        if (batteryVoltage >= 3.88)
            batteryLevel = 4;
        else if (batteryVoltage >= 3.76 && batteryVoltage < 3.88)
            batteryLevel = 3;
        else if (batteryVoltage >= 3.68 && batteryVoltage < 3.76)
            batteryLevel = 2;
        else if (batteryVoltage >= 3.5 && batteryVoltage < 3.68)
            batteryLevel = 1;

        int id = res.getIdentifier("cell_battery_" + String.valueOf(batteryLevel), "drawable", this.getPackageName());
        mainMenu.findItem(R.id.menu_battery_status).setIcon(id);
    }

    /**
     * While charging, shows the charge icon and restarts the count. Otherwise sums readings and
     * updates the icon on the first reading, then on every fifth using their mean: 3.80, 3.82,
     * 3.78, 3.80 and 3.80 sum to 19.0, and 19.0 / 5 = 3.80 shows level 3. The first reading is
     * used alone, not divided.
     */
    private void updateBatteryStatus(double batteryVoltage) {

        if (mBluetoothLeService.isCharging) {
            mainMenu.findItem(R.id.menu_battery_status).setIcon(R.drawable.cell_battery_charge);
            indexBattery = 0;
            currentSensorBattery = 0.0;
            firstBatterySignal = true;
        } else {
            indexBattery++;

            currentSensorBattery += batteryVoltage;


            if (indexBattery == 5 || firstBatterySignal) {

                if (firstBatterySignal) {
                    firstBatterySignal = false;
                } else {
                    currentSensorBattery = currentSensorBattery / 5.0;
                }

                updateBatteryIcon(currentSensorBattery);

                currentSensorBattery = 0.0;
                indexBattery = 0;
            }
        }
    }

    // Events fired by the Service:
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: receive data from the device.  This can be a result of read
    //                        or notification operations.

    private static IntentFilter makeGattUpdateIntentFilter() {
        // The receiver is registered with this filter in onResume, so only these four actions
        // reach it.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melvevik.cell.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.melvevik.cell.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.melvevik.cell.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.melvevik.cell.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("alex", "onres");
        // The receiver is registered on every resume, once: an earlier registration is dropped
        // first. An existing connection is reconnected to the stored device.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {

        }
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (mBluetoothLeService != null && mConnected) {
            mBluetoothLeService.connect(mDeviceAddress, mDeviceName);
        }

    }


    /**
     * Forward button clicks to the new-project and config fragments; the casts hold because
     * onCreate creates those fields with these types.
     */
    public void cancelNewProject(View v) {
        ((NewProjectFragment) newProjectFragment).cancelNewProject(v);
    }

    public void saveNewProject(View v) {
        ((NewProjectFragment) newProjectFragment).saveNewProject(v);
    }

    public void cancelConfigProject(View v) {
        ((ConfigFragment) configFragment).cancelConfig(v);
    }

    public void saveConfigProject(View v) {
        ((ConfigFragment) configFragment).saveConfig(v);
    }

    /**
     * Whatever the request or result, it ends by reselecting the previous drawer entry, and
     * REQUEST_LOAD results take no branch. A successful sensor pick binds the service and shows a
     * progress spinner in the probe status item until updateConnectionState clears it.
     */
    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode != REQUEST_LOAD) {
            if (requestCode == REQUEST_SENSOR) {
                Toast.makeText(this, R.string.connecting_dot, Toast.LENGTH_SHORT).show();
                Intent gattServiceIntent = new Intent(this, BluetoothService.class);
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                mDeviceAddress = data.getStringExtra(EXTRAS_DEVICE_ADDRESS);
                mDeviceName = data.getStringExtra(EXTRAS_DEVICE_NAME);
                mainMenu.findItem(R.id.menu_probe_status).setActionView(R.layout.actionbar_indeterminate_progress);

            } else if (requestCode == SHARE_FILE) {
                // The temp export is removed only after RESULT_OK from the chooser.
                if (tempFile != null)
                    tempFile.delete();
            }

        }
        selectItem(lastOpenedFragment);
    }

    /**
     * Clearing the open id lets onNavItemSelected accept the same entry again on return, since it
     * ignores a repeat of the current id.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("gia", "pause!");
        currentOpenedFragment = 0;
    }

    /**
     * unbindService and unregisterReceiver throw when nothing is bound or registered, so each is
     * wrapped and its error dropped. The watchdog is cancelled so it cannot post into a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {


        super.onDestroy();

        // Static, so it would otherwise stay true for the next instance in the same process.
        mConnected = false;

        if (disconnectTimeout != null)
            disconnectTimeout.cancel();

        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {

        }
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {

        }

    }

    /**
     * Syncs the connected flag, the probe status icon and the drawer label with the given string
     * id; ids other than connected and disconnected change nothing there. Disconnecting also
     * invalidates the options menu so it is rebuilt, and any pending sensorConnectTimer is
     * cancelled in every case.
     */
    void updateConnectionState(int resourceId) {

        final MenuItem item = mainMenu.findItem(R.id.menu_probe_status);

        switch (resourceId) {
            case R.string.connected:
                mConnected = true;
                item.setActionView(null);
                item.setIcon(R.drawable.probe_connected);
                sensorNavItem.setLabel(res.getString(R.string.menu_disconnect));
                navDrawerAdapter.notifyDataSetChanged();
                break;
            case R.string.disconnected:
                mConnected = false;
                item.setActionView(null);
                item.setIcon(R.drawable.probe_not_connected);
                sensorNavItem.setLabel(res.getString(R.string.menu_connect));
                navDrawerAdapter.notifyDataSetChanged();
                invalidateOptionsMenu();
                break;
            default:
        }
        if (sensorConnectTimer != null)
            sensorConnectTimer.cancel();
    }

    /**
     * Walks every characteristic of every discovered service and acts by UUID: the firmware
     * version is read, ADC and charge get notifications after waitIdle(1000) whatever it returns,
     * and temperature and battery get them only when waitIdle(1000) returns true. Each matched
     * characteristic is kept in its field.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {

        if (gattServices == null) return;

        for (BluetoothGattService gattService: gattServices) {

            String uuid = gattService.getUuid().toString();

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                Log.i(TAG, "Got characteristic: " + gattCharacteristic.getUuid().toString());

                if (gattCharacteristic.getUuid().equals(BluetoothService.UUID_INTERNAL_FIRMWARE_VERSION)) {
                    mCharacteristicFirmwareVersion = gattCharacteristic;
                    mBluetoothLeService.readCharacteristic(mCharacteristicFirmwareVersion);
                }

                if (gattCharacteristic.getUuid().equals(BluetoothService.UUID_SENSOR_ADC)) {
                    mCharacteristicADC = gattCharacteristic;
                    mBluetoothLeService.waitIdle(1000);
                    mBluetoothLeService.setCharacteristicNotification(mCharacteristicADC, true);
                }

                if (gattCharacteristic.getUuid().equals(BluetoothService.UUID_SENSOR_TEMPERATURE)) {
                    mCharacteristicTemperature = gattCharacteristic;
                    boolean isSet = mBluetoothLeService.waitIdle(1000);
                    if (isSet)
                        mBluetoothLeService.setCharacteristicNotification(mCharacteristicTemperature, true);
                }
                if (gattCharacteristic.getUuid().equals(BluetoothService.UUID_SENSOR_BATTERY)) {
                    mCharacteristicBattery = gattCharacteristic;
                    boolean isSet = mBluetoothLeService.waitIdle(1000);
                    if (isSet)
                        mBluetoothLeService.setCharacteristicNotification(mCharacteristicBattery, true);
                }

                if (gattCharacteristic.getUuid().equals(BluetoothService.UUID_SENSOR_CHARGE)) {
                    mCharacteristicBatteryCharge = gattCharacteristic;
                    mBluetoothLeService.waitIdle(1000);
                    mBluetoothLeService.setCharacteristicNotification(mCharacteristicBatteryCharge, true);
                }
            }
        }

    }

    /**
     * Checked before onConfirmSave: an empty folder or file name, a name empty once its extension
     * is removed, and a name failing IsAlphaNumeric each give a toast and false.
     */
    @Override
    public boolean onCanSave(String dirName, String fileName)
    {
        if (dirName == null || dirName.length() == 0 ||
                fileName == null || fileName.length() == 0) {
            Toast.makeText(this, R.string.specify_filename, Toast.LENGTH_SHORT).show();
            return false;
        }

        String name = FileSaveFragment.NameNoExtension(fileName);
        if (name == null || name.length() == 0) {
            Toast.makeText(this, R.string.specify_filename, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!FileSaveFragment.IsAlphaNumeric(fileName))
        {
            Toast.makeText(this, R.string.bad_filename, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Writes the chosen format to dirName/fileName: png copies the stored contour image, while csv
     * and txt export the current project afresh. Success shows the saved toast with {{file_name}}
     * replaced; any IOException shows the cannot-save toast.
     */
    @Override
    public void onConfirmSave(String dirName, String fileName) {

        try {
            if (selectedSaveOption.equals("png"))
                copyFile(MelvevikConfig.SDCARD_TMP_PATH + "contour.png", dirName + "/" + fileName);
            else if (selectedSaveOption.equals("csv")) {
                exportCSV(dirName + "/" + fileName);
            } else if (selectedSaveOption.equals("txt")) {
                exportTxt(dirName + "/" + fileName);
            }

            Toast.makeText(this,
                    res.getString(R.string.saved).replace("{{file_name}}", fileName),
                    Toast.LENGTH_SHORT).show();
        }
        catch (IOException e) {
            Toast.makeText(this, R.string.cannot_save, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the target's parent folders first and throws an IOException naming the folder if
     * they cannot be made, then copies 1024 bytes at a time.
     */
    public void copyFile(String fromPath, String toPath) throws IOException {
        File fileFrom = new File(fromPath);
        File fileTo = new File(toPath);

        File dirTo;
        if ((dirTo = fileTo.getParentFile()) != null) {
            if (!dirTo.exists()) {
                if (!dirTo.mkdirs()) {
                    throw new IOException("Cannot create dir " + dirTo.getAbsolutePath());
                }
            }
        }

        InputStream in = new FileInputStream(fileFrom);
        OutputStream out = new FileOutputStream(fileTo);

        byte[] buf = new byte[1024];
        int len;
        // The copy stops at end of stream. Both streams are closed, also when it fails.
        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }


    /**
     * Handles the two storage permission requests. With write granted, the menu item at index 2 is
     * passed back to onOptionsItemSelected to reopen the share dialog; with read granted, the
     * about dialog is reopened. A denial, or an empty result as on cancel, leads to
     * checkWriteStoragePermission again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case DeviceManager.REQUEST_WRITE_STORAGE: { // write storage for sharing
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Index 2 depends on the order of items in the main menu resource.
                        onOptionsItemSelected(mainMenu.getItem(2));
                    }

                } else {
                    DeviceManager.checkWriteStoragePermission(this);

                }
                break;
            }

            case DeviceManager.REQUEST_READ_STORAGE: { // read storage for the about dialog
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        showAboutDialog();
                    }

                } else {
                    DeviceManager.checkWriteStoragePermission(this);

                }
                break;
            }
        }
    }
}

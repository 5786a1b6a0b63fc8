/*
 * Lists stored sessions with checkboxes and lets the user delete, export or email the checked ones
 * as CSV files on external storage. A loader fills ManageSessionSimpleCursorAdapter with every
 * session, and onLoadFinished enables the three buttons only when there is at least one. Each
 * button first requires mounted external storage and at least one checked session id in the
 * adapter's list. Export and email run on a worker thread: writeSessions or exportSeperateCSVFiles
 * walks the session cursor, dumps each checked session through DatabaseManager, writes it with
 * saveFile to a file named by its timestamp, and dismisses the progress dialog. Email then shares
 * those files as content URIs.
 */
package nz.co.zaldelor.managesession;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.utility.DatabaseManager;
import nz.co.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider;

public class ManageSessionActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView sessionManagementListView;
    private Button emailAllButton, deleteAllButton, exportAllButton;
    /**
     * The activity itself, kept for the listeners and dialogs created inside anonymous classes.
     */
    private Context context;
    private ManageSessionSimpleCursorAdapter adapter;
    private DatabaseManager databaseManager;
    /**
     * Closed in onDestroy if set.
     */
    private Cursor c;
    /**
     * Folders below the external storage root: /welcaliper/export/ receives export and pre-delete
     * files, and /welcaliper/emailtemp/ receives mail attachments.
     */
    private static final String DIRECTORY = "/welcaliper/";
    private static final String EMAILFOLDER = DIRECTORY.concat("emailtemp/");
    private static final String EXPORTFOLDER = DIRECTORY.concat("export/");
    private LoaderManager loaderManager;
    /**
     * Loader id for the session list.
     */
    private static final int URL_LOADER = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_session);
        loaderManager = getSupportLoaderManager();
        context = this;
        databaseManager = new DatabaseManager(this);
        sessionManagementListView = (ListView) findViewById(R.id.sessionManagementListView);
        listSessions();
        // Only sessionManagementDateTime is mapped here; the adapter's getView binds the whole row
        // itself from _id, datetime and sessionColumnAmount.
        String[] from = new String[] {
                "_id",
                "datetime",
                "sessionColumnAmount"};
        int[] to = new int[] { R.id.sessionManagementDateTime };
        adapter = new ManageSessionSimpleCursorAdapter(this,
                R.layout.session_management_listview_item,
                null,
                from,
                to, 0);
        sessionManagementListView.setAdapter(adapter);
        loaderManager.initLoader(URL_LOADER, null, this);

        deleteAllButton = (Button) findViewById(R.id.deleteAllButton);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Checked", String.valueOf(adapter.getCheckedCount()));
                // Nothing further happens unless external storage is mounted writable;
                // checkIfExternalStorage shows the toast otherwise.
                if(checkIfExternalStorage()) {
                    if (adapter.getCheckedCount() > 0) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ProgressDialog progressdialog;
                                        // Unlike export and email, this work runs on the UI thread
                                        // inside the dialog callback.
                                        progressdialog = ProgressDialog.show(ManageSessionActivity.this, "", "Collecting all measure;ments...", true);
                                        // A null list makes writeSessions write every session,
                                        // checked or not, to the export folder before any is
                                        // removed; it also dismisses this dialog.
                                        writeSessions(progressdialog, null); // write the session before deleting
                                        Cursor c;
                                        c = databaseManager.getSessionCursor();
                                        int count = c.getCount();
                                        progressdialog.setProgress(0);
                                        // Deletes only the rows whose id is in the adapter's
                                        // checked list; each call removes the session and its
                                        // measurements.
                                        while (c.moveToNext()) {
                                            Integer sessionID;
                                            sessionID = c.getInt(c.getColumnIndex("_id"));
                                            if (adapter.getCheckedList().contains(sessionID)) {
                                                databaseManager.deleteSessionAndMeasurements(sessionID);
                                            }
                                        }
                                        c.close();
                                        // Closes the screen after deleting instead of reloading
                                        // the list.
                                        finish();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Are you sure you want to delete selected session(s)?").setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();
                    } else {
                        Toast.makeText(context, "Select a session to delete.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        exportAllButton = (Button) findViewById(R.id.exportAllSessionButton);
        exportAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkIfExternalStorage()) {
                    if (adapter.getCheckedCount() > 0) {
                        final ProgressDialog progressdialog;
                        progressdialog = ProgressDialog.show(ManageSessionActivity.this, "", "Collecting all measurements...", true);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Passes the adapter's live checked list; writeSessions dismisses
                                // the dialog when it is done.
                                writeSessions(progressdialog, adapter.getCheckedList());
                            }
                        };
                        // The file writes run on a new thread while the UI thread shows the
                        // progress dialog.
                        new Thread(runnable).start();
                    } else {
                        Toast.makeText(context, "Select a session to export.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        emailAllButton = (Button) findViewById(R.id.emailAllButton);

        emailAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkIfExternalStorage()) {
                    //check if anything is checked on the list
                    if (adapter.getCheckedCount() > 0) {
                        final ProgressDialog progressdialog;
                        progressdialog = ProgressDialog.show(ManageSessionActivity.this, "", "Collecting all measurements...", true);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                // The recipient comes from the email_address_editText preference,
                                // with a placeholder address when that preference is unset.
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { sharedPreferences.getString("email_address_editText", "example@mail.example")});
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "WEL Caliper Measurements: ".concat(readableTimeStamp()));
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "WEL Caliper Measurements as of ".concat(readableTimeStamp()));
                                // Writes the checked sessions to the email folder and collects one
                                // content URI for each file that was written.
                                ArrayList<Uri> uris = exportSeperateCSVFiles(progressdialog, adapter.getCheckedList());
                                // Switched to ACTION_SEND_MULTIPLE because EXTRA_STREAM holds a
                                // list of URIs; the read-URI flag lets the chosen mail app open
                                // them.
                                emailIntent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
                                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uris);
                                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    startActivity(Intent.createChooser(emailIntent, "Send Measurements via Email..."));
                                } catch (ActivityNotFoundException e) {
                                    System.out.println("Error");
                                    // toasts need the UI thread
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "Please install a email client. i.e. Gmail", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };
                        new Thread(runnable).start();
                    } else {
                        Toast.makeText(context, "Select a session to email.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Returns true only for MEDIA_MOUNTED; read-only storage and every other state show a toast
     * and return false.
     */
    private boolean checkIfExternalStorage() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Toast.makeText(this, "SD Card Read Only", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            Toast.makeText(this, "Insert SD Card", Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /**
     * Gives the current time for the mail subject and body, in 12-hour form with an AM/PM marker
     * in the device locale.
     */
    private String readableTimeStamp() {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss aa", getResources().getConfiguration().locale);
        return simpleDateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Works like writeSessions but writes to the email folder, uses the activity's
     * databaseManager, and returns content URIs for the files written.
     */
    private ArrayList<Uri> exportSeperateCSVFiles(ProgressDialog progressDialog, ArrayList<Integer> checkedList) {
        Cursor c;
        File f;
        String sessionTimeStamp;
        String sessionDump;
        c = databaseManager.getSessionCursor();
        // count is read once; when it is 0 the loop body never runs, so the division below is
        // never by zero.
        int count = c.getCount();
        progressDialog.setProgress(0);
        ArrayList<File> arrayList = new ArrayList<>();
        int progress = 0;
        while (c.moveToNext()) {
            // Scales progress to 0..10000 by row position: with 4 sessions, the second row sets 1
            // * 10000 / 4 = 2500.
            progressDialog.setProgress(progress * 10000 / count);
            Integer sessionID;
            sessionID = c.getInt(c.getColumnIndex("_id"));
            if (checkedList.contains(sessionID)) {
                sessionTimeStamp = c.getString(c.getColumnIndex("datetime"));
                sessionTimeStamp = changeFormat(sessionTimeStamp);
                sessionDump = "".concat(databaseManager.getSessionDump(sessionID));
                f = saveFile(sessionDump, sessionTimeStamp, false);
                // A file that could not be written is left out of the mail.
                if (f != null) {
                    arrayList.add(f);
                }
            }
            // Counts every row, checked or not, so progress follows the cursor position.
            progress++;
        }
        c.close();
        // put the uri for every csv file on a arraylist
        ArrayList<Uri> uris;
        uris = new ArrayList<Uri>();
        for (File file : arrayList) {
            // Only files that still exist are shared.
            if(file.exists()) {
                // The authority is the package name plus a fixed suffix and has to match the
                // FileProvider declared for this app, or getUriForFile throws
                // IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(this, context.getApplicationContext().getPackageName()+".nz.co.zaldelor.provider" , file);
                uris.add(contentUri);
            }
        }
        progressDialog.dismiss();
        return uris;
    }

    /**
     * Turns the stored 24-hour timestamp into a 12-hour form joined by dashes for use as a file
     * name: hour 14, minute 07, second 09 becomes 02-07-09-PM in an English locale.
     */
    private String changeFormat(String sessionTimeStamp) { //yyyy-mm-dd hh:mm:ss to yyyy-mm-dd-hh-mm-ss-aa
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getResources().getConfiguration().locale);
        Date parseDate = null;
        try {
            parseDate = sourceFormat.parse(sessionTimeStamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat resultFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss-aa", getResources().getConfiguration().locale);
        return resultFormat.format(parseDate);
    }

    /**
     * Uses its own DatabaseManager and closes it at the end; a null checklist writes every
     * session.
     */
    private void writeSessions(ProgressDialog progressDialog, ArrayList<Integer> checklist) {
        String sessionTimeStamp;
        Cursor c;
        String sessionDump;
        DatabaseManager databaseManager = new DatabaseManager(this);
        c = databaseManager.getSessionCursor();
        int count = c.getCount();
        int progress = 0;
        progressDialog.setProgress(0);
        while (c.moveToNext()) {
            progressDialog.setProgress(progress * 10000 / count);
            Integer sessionID;
            sessionID = c.getInt(c.getColumnIndex("_id"));
            if (checklist == null || checklist.contains(sessionID)) {
                sessionTimeStamp = c.getString(c.getColumnIndex("datetime"));
                sessionDump = databaseManager.getSessionDump(sessionID);
                // Passing true selects the export folder.
                saveFile(sessionDump, changeFormat(sessionTimeStamp), true);
            }
            progress++;
        }
        c.close();
        databaseManager.close();
        progressDialog.dismiss();
    }

    /**
     * Writes content to the timestamp plus .csv in the export or email folder and returns the
     * file, or null on IOException. Sessions that share a timestamp to the second map to the same
     * file, and the later write replaces the earlier one.
     */
    private File saveFile(String content, String timeStamp, boolean exportFolder) {
        //check if empty
        if (adapter.getCount() == 0) {
            deleteAllButton.setEnabled(false);
            exportAllButton.setEnabled(false);
            emailAllButton.setEnabled(false);
        } else {
            deleteAllButton.setEnabled(true);
            exportAllButton.setEnabled(true);
            emailAllButton.setEnabled(true);
        }
        try {
            File txtFile;
            File parentFile;
            if (exportFolder) {
                parentFile = new File(Environment.getExternalStorageDirectory().toString().concat(EXPORTFOLDER));
                // A folder that cannot be created shows up as an IOException when the file is
                // created or opened below.
                parentFile.mkdirs();
            } else {
                parentFile = new File(Environment.getExternalStorageDirectory().toString().concat(EMAILFOLDER));
                parentFile.mkdirs();
            }
            txtFile = new File(parentFile, timeStamp.concat(".csv"));

            if (!txtFile.exists()) {
                txtFile.createNewFile();
            }
            // Append is false, so an existing file is truncated and holds only this dump.
            FileOutputStream fos = new FileOutputStream(txtFile, false);
            // getBytes uses the platform default charset.
            byte[] bytesArray = content.getBytes();
            fos.write(bytesArray);
            fos.close();
            return txtFile;
        } catch (IOException e) {
            System.out.println("Error");
        }
        return null;
    }

    private void listSessions() {
        Cursor c = this.c;
    }

    @Override
    protected void onDestroy() {
        if (c != null) {
            c.close();
        }
        // Closes the database opened through the DatabaseManager created in onCreate.
        databaseManager.closeReadableDatabase();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        listSessions();
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // SQLite datetime(..., 'localtime') converts the stored value to local time, and the alias
        // keeps the column name datetime that the adapter looks up.
        String[] projection = { "_id", "datetime(datetime , 'localtime') as datetime", "sessionColumnAmount"};
        CursorLoader cursorLoader = new CursorLoader(this,
                SQLiteDatabaseAccessContentProvider.CONTENT_URI_SESSION, projection, null, null, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        // The buttons are enabled only when the loaded cursor has at least one session.
        if (adapter.getCount() == 0) {
            deleteAllButton.setEnabled(false);
            exportAllButton.setEnabled(false);
            emailAllButton.setEnabled(false);
        } else {
            deleteAllButton.setEnabled(true);
            exportAllButton.setEnabled(true);
            emailAllButton.setEnabled(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Releases the cursor before the loader closes it.
            adapter.swapCursor(null);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}

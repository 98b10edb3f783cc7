/*
 * Debugging utilities. They fetch fresh data from the network service for species rows whose name
 * is null and store it, copy the database to external storage after emptying two observation
 * tables, and log available memory. The species update and the file write run as AsyncTasks so
 * that their work stays off the calling thread.
 */
package com.obnefen.naturbasen.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.network.NatureDatabaseService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Helper methods and tasks for debugging.
 */
public class DebugHelper {

    private static final String TAG = DebugHelper.class.getName();

    /**
     * Wraps updateAllNullNameSpeciesInDB so that one service call per row happens on a background
     * thread.
     */
    public static class UpdateNullSpecies extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            updateAllNullNameSpeciesInDB();

            return null;
        }
    }

    public static void updateAllNullNameSpeciesInDB() {
        DatabaseHelper dbHelper = NaturApplication.getInstance().getDbHelper();
        NatureDatabaseService service = NaturApplication.getInstance().getNatureDatabaseService();

        Cursor cursor = dbHelper.listAllSpeciesWithNullName();

        if (cursor == null) {
            return;
        }

        // listAllSpeciesWithNullName leaves the cursor on its first row; moved back before it,
        // moveToNext visits every row
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // Column 0 holds the species id and column 1 its name.
            Log.d(TAG, "Should update: " + cursor.getInt(0) + ", " + cursor.getString(1));
            updateSingleSpecies(cursor.getInt(0), dbHelper, service);
        }
        cursor.close();
    }

    private static void updateSingleSpecies(int id, DatabaseHelper dbHelper, NatureDatabaseService service) {
        // Inserts whatever array the service returns for this id into the species table.
        dbHelper.insertArrayIntoSpecies(service.getSpecies(0, 1, 1000000000, id - 1));
    }

    public static void exportDatabaseToFile() {
        File sdCard = Environment.getExternalStorageDirectory();
        File dbFile = new File(sdCard, "NaturbasenDatabase.sqlite");
        DatabaseHelper dbHelper = NaturApplication.getInstance().getDbHelper();

        // These deletes change the live database as well, not only the exported copy.
        dbHelper.deleteAllFromMyObservations();
        dbHelper.deleteAllFromUntaggedObservations();

        Log.d(TAG, "Exporting database to external directory: " + sdCard.toString());

        // The write runs asynchronously, so the "Done" log below is printed before the file has
        // been written.
        WriteDBToFile task = new WriteDBToFile(dbFile, dbHelper);
        task.execute();
        Log.d(TAG, "Done writing database to external directory: " + sdCard.toString());
    }

    private static class WriteDBToFile extends AsyncTask<Void, Void, Void> {
        private File dbFile;
        private DatabaseHelper dbHelper;

        private WriteDBToFile(File dbFile, DatabaseHelper dbHelper) {
            this.dbFile = dbFile;
            this.dbHelper = dbHelper;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FileOutputStream fos = new FileOutputStream(dbFile);
                dbHelper.export(fos);

            } catch (FileNotFoundException e) {
                // If the file can't be created, only the stack trace is printed and no export
                // happens.
                e.printStackTrace();
            }
            return null;
        }
    }

    // debug method for printing available memory in MB
    private void logMemUsage(Context context) {
        // Bytes per megabyte; the division truncates to whole megabytes.
        long units = 1024 * 1024;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem / units;

        Log.e(TAG, "Memory usage: " + availableMegs);
    }

}

/*
 * Writes a CSV file on a background thread: a title row, then record rows pulled from the subclass
 * until getRecordRow returns null or cancel() is called. Progress codes are published at the
 * start, once per row, at the finish and on error. The task's result is the written file, or null
 * after any exception.
 */
package com.garmin.android.apps.mech.util;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public abstract class CSVExportTask extends AsyncTask<File, Integer, File> {

    protected static final int PROGRESS_START = 1;
    protected static final int PROGRESS_ROW = 2;
    protected static final int PROGRESS_FINISH = 3;
    protected static final int PROGRESS_ERROR = 4;

    private boolean mContinue = true;
    
    ///////////////////////////////////////////////////////////////////////////
    public void cancel() {
        mContinue = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected File doInBackground(File... params) {
        File file = params[0];

        // A file with no parent path gives a null dir, which throws below and ends in the error
        // branch.
        File dir = file.getParentFile();
        try {

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new Exception(String.format("%s does not exist and cannot be created.", dir.getAbsolutePath()));
                }
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            try {
                publishProgress(PROGRESS_START);
                writer.write(getCSVTitleRow());
                writer.write("\n");
                String row = getRecordRow(); 
                while (row != null) {
                    publishProgress(PROGRESS_ROW);
                    writer.write(row);
                    writer.write("\n");

                    // The flag is checked after the row is written, so a cancelled export still
                    // ends with a whole last row and a closed file, and it returns the file, not
                    // null.
                    if (!mContinue) {
                        break;
                    }

                    row = getRecordRow();
                }
            } finally {
                // This runs on failure too, so a write error publishes PROGRESS_FINISH and then
                // PROGRESS_ERROR.
                writer.flush();
                writer.close();
                publishProgress(PROGRESS_FINISH);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            publishProgress(PROGRESS_ERROR);
            file = null;
        }

        return file;
    }

    ///////////////////////////////////////////////////////////////////////////
    protected abstract String getCSVTitleRow();

    ///////////////////////////////////////////////////////////////////////////
    protected abstract String getRecordRow();
    
}

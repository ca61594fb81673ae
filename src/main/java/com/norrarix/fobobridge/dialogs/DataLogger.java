/*
 * Appends single text lines to files in the app's external files directory and can delete a tag's
 * tilt file. The file is chosen by a log key or a tag id. The constructor and the activity hook do
 * nothing; all the work is done by the static methods.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.util.Log;

import com.norrarix.fobobridge.FoboApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends log lines to "<key>.csv" (zipped by the feedback mail) and tilt samples to
 * "<airpair>.txt" (read by DontMoveMeActivity), both in the app's external files directory.
 */
public class DataLogger implements FoboApplication.ActivityListener {

    public DataLogger(Activity activity) {
    }

    @Override
    public void onActivityChanged(Activity activity) {
    }

    public static void appendLog(String line, String key) {
        append(FoboApplication.getExternalFile(key + ".csv"), line);
    }

    public static void appendTilt(String line, String airpair) {
        append(FoboApplication.getExternalFile(airpair + ".txt"), line);
    }

    public static void clearHistory(String airpair) {
        File file = FoboApplication.getExternalFile(airpair + ".txt");
        // A null file is skipped. The result of delete is ignored, so a missing file is no error.
        if (file != null) {
            file.delete();
        }
    }

    /**
     * The method is static synchronized, so all appends share one class-wide lock and lines
     * written from different threads never interleave. Each call opens the file in append mode and
     * closes it through try-with-resources. A null file is skipped; an IOException is only logged
     * and the line is lost.
     */
    private static synchronized void append(File file, String line) {
        if (file == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.e("DataLogger", e.toString());
        }
    }
}

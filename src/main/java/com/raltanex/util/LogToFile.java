/*
 * Appends timestamped log lines to one file per day under a Logs folder and can read that day's
 * file back. init must run first because it sets logPath; until then every v, d, i, w or e call
 * only notes in logcat that nothing was written. The level methods differ only in the letter they
 * pass, and both writeToFile and readToFile recompute the shared fileName for the current day.
 */
package com.raltanex.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogToFile {
    private static final String TAG = "RaltaNex";
    private static final char VERBOSE = 'v';
    private static final char DEBUG = 'd';
    private static final char INFO = 'i';
    private static final char WARN = 'w';
    private static final char ERROR = 'e';
    public static String logPath = null;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    public static String fileName = null;

    static public void init(Context context) {
        logPath = getFilePath(context) + "/Logs";
        Log.d(TAG, "init logPath OK:" + logPath);
    }

    /**
     * The internal files directory is used only when external storage is both unmounted and
     * removable. Every other case takes the app's external files directory.
     */
    private static String getFilePath(Context context) {
        boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        String path;
        if (!isExternalStorageAvailable && Environment.isExternalStorageRemovable()) {
            path = context.getFilesDir().getPath();
        } else {
            path = context.getExternalFilesDir(null).getPath();
        }

        return path;
    }

    public static void v(String tag, String msg) { //verbose
        writeToFile(VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {//debug
        writeToFile(DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) { //info
        writeToFile(INFO, tag, msg);
    }

    public static void w(String tag, String msg) { //warning
        writeToFile(WARN, tag, msg);
    }

    public static void e(String tag, String msg) { //error
        writeToFile(ERROR, tag, msg);
    }

    private static void writeToFile(char type, String tag, String msg) {
        if (null == logPath) {
            Log.d(TAG, "logPath == null ，未初始化LogToFile");
            return;
        }
        // one log file per day
        fileName = logPath + "/log_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
        // Each entry is the timestamp in yyyy-MM-dd_HH-mm-ss form, the level letter, the tag, the
        // message and a newline. The write below adds \r\n, so each entry ends in \n\r\n.
        String log = dateFormat.format(new Date()) + " " + type + " " + tag + " " + msg + "\n";

        Log.d(TAG, "writeToFile fileName : " + fileName);

        File dirFile = new File(logPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        BufferedWriter bw = null;
        try {
            // Opened in append mode, so the day's earlier entries are kept.
            FileOutputStream fos = new FileOutputStream(fileName, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(log + "\r\n");
            Log.d(TAG, "Write ok!");
        } catch (FileNotFoundException fex) {
            fex.printStackTrace();
            Log.d(TAG, "Write NG: FileNotFoundException!");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Write NG: IOException!");
        } finally {
            // Closing flushes the buffered writer; without it the entry might never reach the
            // file.
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * readLine drops line endings and the lines are joined with no separator, so entries run
     * together. Any failure, including no file for today, returns an empty string.
     */
    public static String readToFile() {
        try {
            fileName = logPath + "/log_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
            Log.d(TAG, "readToFile fileName : " + fileName);

            BufferedReader br = new BufferedReader(new FileReader(fileName));
            StringBuffer sb = new StringBuffer();
            String readline = "";

            while ((readline = br.readLine()) != null) {
                System.out.println("readline:" + readline);
                sb.append(readline);
            }

            br.close();
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "log信息读取失败！");
        return "";
    }
}

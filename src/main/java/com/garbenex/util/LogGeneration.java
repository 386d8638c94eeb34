/*
 * Collects the app's log data into a zip and offers it through an email-type share chooser.
 * shareLogs starts a LoggenAsyncTask, which on a background thread prunes old javalog files,
 * writes crashes.txt from the logcat crash buffer and OS.txt with device details into the data
 * folder, then zips that folder into Pingify.zip under the logs folder. Only if zipping succeeds
 * is the archive shared through a FileProvider content URI. Step order matters because the text
 * files must exist before the folder is zipped, and a "loggen-complete" intent is sent whenever
 * the activity was still alive.
 */
package com.garbenex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.zentevik.pingify.R;
import com.zentevik.pingify.util.Logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogGeneration {

    /**
     * Most helpers below report failures through this logger instead of throwing them to their
     * callers.
     */
    private static Logging.LogHandler log = Logging.getLogger(LogGeneration.class);

    /**
     * Marker for something to be notified once the asynchronous log generation is complete.
     */
    public interface ILogCompleteCallback
    {

    }

    /**
     * Returns true only if the archive was written and closed without an exception; a directory is
     * zipped recursively with entry names relative to it, and a single file becomes one entry
     * named by its last path component. Failures are logged and reported as false, never thrown.
     */
    static boolean zipFileAtPath(String sourcePath, String toLocation) {

        // Chunk size in bytes for each read from the source file.
        int BUFFER = 8192;

        File sourceFile = new File(sourcePath);

        // Any older archive is removed first; if deletion fails the error is only logged, and the
        // FileOutputStream below still truncates an existing file.
        try {
            File file = new File(toLocation);

            if (file.exists()) {
                log.debug("deleting already present log zip");
                file.delete();
            }
        } catch (Exception e) {
            log.error("could not delete old log file", e);
        }

        try {
            // Stays null on the directory path, so the finally block only closes a stream that the
            // single-file branch opened.
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(toLocation);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            try {
                if (sourceFile.isDirectory()) {
                    // The +1 skips the separator after the folder: for source /x/logs (length 7)
                    // the prefix length is 8, so /x/logs/a/b.txt becomes entry a/b.txt.
                    zipSubFolder(out, sourceFile, sourceFile.getAbsolutePath().length() + 1);
                } else {
                    byte data[] = new byte[BUFFER];
                    FileInputStream fi = new FileInputStream(sourcePath);
                    origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                    out.putNextEntry(entry);
                    int count;
                    // read returns -1 at end of file and may fill fewer than BUFFER bytes, so only
                    // count bytes are written each pass.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            } finally {
                if (origin != null) {
                    origin.close();
                }
                // Closing writes the zip central directory; the archive cannot be read until this
                // runs. It also runs when zipping throws, so the file is not left open.
                out.close();
            }
        } catch (Exception e) {
            log.error("could not zip log file", e);
            // A false result makes the caller skip sending the archive.
            return false;
        }

        try {
            new File(toLocation);
        } catch (Exception e) {
            log.error("could not set log file readable", e);
        }

        return true;
    }

    /**
     * Walks the folder depth first, adding one zip entry per regular file; directories get no
     * entries of their own and appear only as prefixes in file entry names. basePathLength passes
     * unchanged through the recursion, so nested files keep their full path below the original
     * root. IOExceptions propagate to zipFileAtPath, which logs them and returns false.
     */
    static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {

        final int BUFFER = 8192;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();
                byte data[] = new byte[BUFFER];
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                log.info("ZIP SUBFOLDER : Relative Path : " + relativePath);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                // Closes each file's stream even if writing its entry fails, before the exception
                // propagates.
                try {
                    ZipEntry entry = new ZipEntry(relativePath);
                    out.putNextEntry(entry);

                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        }
    }

    /**
     * Takes the text after the last slash: /a/b/log.txt gives log.txt. String.split drops trailing
     * empty strings, so /a/b/ gives b, and a path without a slash comes back whole.
     */
    static String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        return segments[segments.length - 1];
    }

    /**
     * Wraps the file in a content URI from the FileProvider whose authority is the package name
     * plus .logfileprovider, then opens an app chooser for an email-type share with the zip
     * attached. Errors are printed and logged, not thrown.
     */
    static void sendZipTo(Activity activity, File file, String recipient, String subject, String body) {
        try {
            Uri contentUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".logfileprovider", file);
            ShareCompat.IntentBuilder.from(activity)
                    .setType("message/rfc822")
                    .addEmailTo(recipient)
                    .setSubject(subject)
                    .setText(body)
                    .setChooserTitle(activity.getString(R.string.EMAIL_CHOOSER_TITLE))
                    .setStream(contentUri)
                    .startChooser();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("could not send log file", e);
        }
    }

    /**
     * Dumps the logcat crash buffer into toFilePath/filename. The command goes in as an argument
     * array, so no shell parses it; -d dumps and exits, -b crash selects the crash buffer, -v time
     * adds timestamps, and -f writes to the file.
     */
    static void copyLogcatCrashes(String toFilePath, String filename) {

        String path = toFilePath + "/" + filename;

        try {
            File file = new File(path);
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                log.error("could not delete old logcat file", e);
            }

            ArrayList<String> params = new ArrayList<>();
            params.add("logcat");
            params.add("-d");
            params.add("-b");
            params.add("crash");
            params.add("-v");
            params.add("time");
            params.add("-f");
            params.add(path);

            Process process = Runtime.getRuntime().exec(params.toArray(new String[0]));
            // Blocks until logcat exits so the file is complete before the folder is zipped.
            process.waitFor();

        }
        catch (Exception e)
        {
            log.error("copyLogcatCrashes failed", e);
        }
    }

    /**
     * Writes a five-line text file of OS name, primary ABI, release version, product name and SDK
     * level, each as "Key : value". Any failure, including the write, is only logged.
     */
    static void createOsFile(String toFilePath, String filename) {

        String path = toFilePath + "/" + filename;

        try {
            File file = new File(path);
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                log.error("could not delete old OS file", e);
            }

            String OS = "OS : Android\n";
            // SUPPORTED_ABIS is ordered by preference, so index 0 is the device's preferred ABI.
            String Arch = "Arch : " + Build.SUPPORTED_ABIS[0] + "\n";
            String Version = "Version : " + Build.VERSION.RELEASE + "\n";
            String Device = "Device : " + Build.PRODUCT + "\n";
            String SDK = "SDK : " + Build.VERSION.SDK_INT + "\n";

            StringBuilder text = new StringBuilder();
            text.append(OS).append(Arch).append(Version).append(Device).append(SDK);
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                fOut.write(text.toString().getBytes());
            } finally {
                fOut.close();
            }

        } catch (Exception e) {
            log.error("createOsFile failed", e);
        }
    }

    /**
     * Keeps only the five most recently modified regular files whose names start with javalog in
     * the data folder and deletes the rest, oldest first; with seven such files the two oldest go.
     * Other files are left alone.
     */
    public static void cleanupOldJavalog(Context context) {

        String path = getDataPath(context);

        try {
            ArrayList<File> inFiles = new ArrayList<>();
            File folder = new File(path);
            File[] files = folder.listFiles();
            for (int i = 0; i < files.length; ++i) {
                File file = files[i];
                if (file.isFile() && file.getName().startsWith("javalog"))
                    inFiles.add(file);
            }

            // Sorts ascending by modification time so the oldest file sits at index 0; comparing
            // the longs directly avoids the overflow that subtracting them and casting to int
            // could cause. Equal times keep their listing order because Collections.sort is
            // stable.
            Collections.sort(inFiles, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    long date1 = f1.lastModified();
                    long date2 = f2.lastModified();
                    if (date1 > date2)
                        return 1;
                    else if (date1 < date2)
                        return -1;
                    else
                        return 0;
                }
            });

            while (inFiles.size() > 5) {
                File file = inFiles.remove(0);
                try {
                    log.debug("deleting " + file.getName());
                    file.delete();
                } catch (Exception e) {
                    log.error("cleanupOldJavalog failed to delete", e);
                }
            }
        } catch (Exception e) {
            log.error("cleanupOldJavalog failed", e);
        }
    }

    /**
     * Resolves the folder that gets zipped: a directory under the app's private files dir whose
     * name comes from a string resource.
     */
    static String getDataPath(Context context) {
        String data_directory = context.getString(R.string.speedify_data_path);
        return context.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + data_directory;
    }

    /**
     * Folder that holds the generated archive, also under the private files dir.
     */
    static String getZipPath(Context context) {
        String logs_directory = context.getString(R.string.speedify_logs_path);
        return context.getFilesDir().getAbsolutePath() + "/" + logs_directory;
    }

    /**
     * Runs the whole collect, zip and share sequence off the main thread for one request; each
     * instance carries its own recipient, subject and body.
     */
    static class LoggenAsyncTask extends android.os.AsyncTask<Void, Void, Void> {

        /**
         * A weak reference lets the activity be collected while the task runs; if it is gone when
         * work starts, nothing is generated.
         */
        WeakReference<Activity> ref;
        String recipient;
        String subject;
        String body;

        LoggenAsyncTask(Activity activity, String recipient, String subject, String body) {
            this.ref = new WeakReference<>(activity);
            this.recipient = recipient;
            this.subject = subject;
            this.body = body;
        }

        @Override
        protected  Void doInBackground(Void... v) {
                try {
                    Activity activity = ref.get();
                    if (activity != null) {
                        cleanupOldJavalog(activity.getApplicationContext());
                        String tozipPath = getDataPath(activity.getApplicationContext());
                        File sourceDirectory = new File(tozipPath);

                        String zipFolderPath = getZipPath(activity);

                        File zipFile = new File(zipFolderPath, "Pingify.zip");
                        zipFile.mkdirs();

                        // Both text files are written into the data folder before zipping so they
                        // end up in the archive.
                        copyLogcatCrashes(tozipPath, "crashes.txt");
                        createOsFile(tozipPath, "OS.txt");
                        // The chooser opens only when zipping succeeded, but the completion
                        // broadcast below is sent either way.
                        if (zipFileAtPath(tozipPath, zipFile.getAbsolutePath()))
                            sendZipTo(activity, zipFile, recipient, subject, body);

                        Intent i = new Intent("loggen-complete");
                        LocalBroadcastHelper.send(activity.getApplicationContext(),i);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            return null;
        }
        @Override
        protected void onPostExecute(Void v) {

            // Runs on the main thread once doInBackground finishes; instanceof is false when the
            // reference has been cleared, so the cast is reached only for a live activity
            // implementing the marker.
            if (ref != null && ref.get() instanceof ILogCompleteCallback)
            {
                ILogCompleteCallback callback = (ILogCompleteCallback)ref.get();
            }
        }
    }



    /**
     * Convenience overload that shares with empty recipient, subject and body.
     */
    public static void shareLogs(final Activity activity) {
        Log.e("Generate Logs","GenerateLogs Called");
        shareLogs(activity, "", "", "");
    }

    /**
     * Starts a fresh task per call, since an AsyncTask instance can be executed only once; execute
     * must be called from the main thread.
     */
    public static void shareLogs(final Activity activity, final String recipient, final String subject, final String body) {
        Log.e("Generate Logs","Inside share logs");
        LoggenAsyncTask task = new LoggenAsyncTask(activity, recipient, subject, body);
        try {
            task.execute();
        } catch (Exception e) {
            log.error("failed to show order complete support email", e);
        }
    }
}

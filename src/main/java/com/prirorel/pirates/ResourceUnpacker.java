/*
 * Unpacks the game's resource files into the engine's data directory on a background thread. When
 * unpacking succeeds it shows the main view; otherwise it shows a blocking error dialog.
 * doInBackground calls extract, which uses the expansion OBB under external storage if one exists.
 * Otherwise it uses the installed APK, but only when the APK's assets contain a GameData folder,
 * and hands that archive to extractZip. extractZip compares the archive's hashsum.txt with the
 * copy already in the data directory, skips the work when they match, and otherwise streams the
 * matching entries to disk. The outcome travels through the extractResult field, which the worker
 * thread writes and onPostExecute reads.
 */
package com.prirorel.pirates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceUnpacker extends AsyncTask<Void, Void, Void> {

    /**
     * Written by extract on the worker thread and read by onPostExecute. It stays false when
     * neither an OBB nor a GameData asset folder is found, and that leads to the error dialog.
     */
    boolean extractResult = false;
    boolean isPause = false;

    // Extract the zip entries under insideAssetsPath, unless hashsum.txt matches the one already on the device.
    private boolean extractZip(String pathOfZip, String pathToExtract, String insideAssetsPath) {
        Log.i("pirates", "Extract started, zip: " + pathOfZip + " path: " + pathToExtract + " internal: " + insideAssetsPath);
        // One 1 KB buffer serves both hashsum reads and every file copy below.
        final int BUFFER_SIZE = 1024;
        final byte[] buffer = new byte[BUFFER_SIZE];

        try {
            File filePathHandle = new File(pathToExtract);
            if (!filePathHandle.isDirectory()) {
                Log.i("pirates", "Creating path: " + pathToExtract);
                filePathHandle.mkdirs();
            }

            // Starts as true so that a missing or empty hashsum in the archive forces a full
            // unpack.
            boolean isAssetsChanged = true;

            // This first pass only looks for the hashsum entry. A ZipInputStream can only move
            // forward, so a second stream is opened for the actual extraction.
            ZipInputStream versionStream = new ZipInputStream(new FileInputStream(pathOfZip));

            Log.i("pirates", "Searching for 'hashsum.txt' inside APK.");

            ZipEntry versionEntry = null;
            while ((versionEntry = versionStream.getNextEntry()) != null) {
                // The entry is looked up under insideAssetsPath. If the archive has no such entry,
                // versionEntry ends up null and everything is extracted.
                if (versionEntry.getName().equals(insideAssetsPath + "hashsum.txt")) {
                    Log.i("pirates", "File 'hashsum.txt' was found inside APK.");
                    break;
                }
                versionStream.closeEntry();
            }

            if (versionEntry != null) {
                int byteCount = 0;
                String versionInApk = "";

                // Gathers the rest of the current entry, which is the hashsum text, chunk by chunk
                // into one string.
                while ((byteCount = versionStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    versionInApk += new String(buffer, 0, byteCount);
                }

                versionStream.closeEntry();

                if (versionInApk.isEmpty()) {
                    Log.i("pirates", "Unable to determine version in package.");

                } else {
                    Log.i("pirates", "Resource version in package: " + versionInApk);

                    String versionOnDevice = "";

                    // The archive's own hashsum.txt lands at this same place when it is extracted.
                    // For example, APK entry 'assets/GameData/hashsum.txt' minus the prefix
                    // becomes '<dataDir>/hashsum.txt', so each full unpack leaves the value for
                    // the next comparison.
                    File versionFileHandle = new File(NativeEngine.getDataDir() + "/hashsum.txt");
                    if (versionFileHandle.exists()) {
                        FileInputStream versionFileStream = new FileInputStream(versionFileHandle);

                        while ((byteCount = versionFileStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            versionOnDevice += new String(buffer, 0, byteCount);
                        }
                        versionFileStream.close();

                    } else {
                        Log.i("pirates", "Already unpacked file '" + NativeEngine.getDataDir() + "/hashsum.txt' is not found.");
                    }

                    Log.i("pirates", "Resource version on device: " + versionOnDevice);

                    // The unpack is skipped only when both strings are non-empty and equal. For
                    // example, 'abc' in the archive with no device file gives an empty device
                    // string, so everything is unpacked.
                    isAssetsChanged = versionInApk.isEmpty() || versionOnDevice.isEmpty() || !versionInApk.equals(versionOnDevice);
                }

            } else {
                Log.i("pirates", "File 'hashsum.txt' wasn't found inside APK.");
            }

            versionStream.close();

            if (!isAssetsChanged) {
                Log.i("pirates", "Resources wasn't changed, unpacking canceled.");
                return true;
            }


            ZipInputStream zipStream = new ZipInputStream(new FileInputStream(pathOfZip));

            try {
                ZipEntry ze = null;

                while ((ze = zipStream.getNextEntry()) != null) {
                    // Entries outside the prefix are passed over. For the OBB the prefix is empty,
                    // so every entry passes.
                    if (!ze.getName().startsWith(insideAssetsPath))
                    {
                        zipStream.closeEntry();
                        continue;
                    }

                    String ze_full_path = ze.getName();
                    // Example: 'assets/GameData/maps/a.bin' with prefix 'assets/GameData/' gives
                    // 'maps/a.bin', which is written to '<dataDir>/maps/a.bin'.
                    String relative_path = ze_full_path.substring(insideAssetsPath.length());
                    String extract_path = pathToExtract + "/" + relative_path;

                    // skip entries that would land outside the target directory
                    if (!new File(extract_path).getCanonicalPath().startsWith(new File(pathToExtract).getCanonicalPath() + File.separator)) {
                        // The prefix's own directory entry is also dropped here.
                        // 'assets/GameData/' gives an empty relative path, and its canonical form
                        // equals the target itself, which has no trailing separator.
                        zipStream.closeEntry();
                        continue;
                    }

                    if (ze.isDirectory()) {
                        Log.i("pirates", "extract directory '" + extract_path + "'");

                        File dir = new File(extract_path);
                        if (!dir.isDirectory())
                            dir.mkdirs();

                        zipStream.closeEntry();
                        continue;
                    }

                    Log.i("pirates", "extract '" + relative_path + "'");

                    File unzipFile = new File(extract_path);

                    // check for needed folder
                    File parent = unzipFile.getParentFile();
                    // The parent must exist before the FileOutputStream below is opened, since the
                    // stream cannot create directories.
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw new IllegalStateException("Couldn't create dir: " + parent);
                    }

                    BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(unzipFile), BUFFER_SIZE);
                    try {
                        int byteCount = 0;
                        while ((byteCount = zipStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            fout.write(buffer, 0, byteCount);
                        }
                    } catch (Exception ex) {
                        Log.e("pirates", "Unzip exception 1:" + ex.toString());
                        // Returning here still runs both finally blocks, so the output file and
                        // the archive stream are closed. The partly written file stays on disk.
                        return false;
                    } finally {
                        fout.flush();
                        fout.close();
                        zipStream.closeEntry();
                    }
                }

            } catch (Exception e) {
                Log.e("pirates", "Unzip exception 2:" + e.toString());
                return false;
            } finally {
                zipStream.close();
            }
        }
        catch (Exception ex)
        {
            Log.e("pirates", "Unzip exception 3:" + ex.toString());
            return false;
        }

        return true;
    }

    /**
     * Picks the source archive and leaves the outcome in extractResult. Any exception from
     * extractZip is caught here and counted as a failure.
     */
    public void extract() throws PackageManager.NameNotFoundException {
        Log.i("pirates", "Extract start");
        String pathToExtract = NativeEngine.getDataDir();

        String packageName = FullscreenActivity.mSingleton.getApplicationContext().getPackageName();

        File mainFile = Environment.getExternalStorageDirectory();
        // For example, versionCode 12 gives
        // <external>/Android/obb/com.prirorel.pirates/main.12.com.prirorel.pirates.obb.
        String path = mainFile.toString() + "/Android/obb/" + packageName + File.separator + "main.";

        // The OBB name is built from the running package's versionCode, so only the OBB for this
        // exact build is found.
        path += FullscreenActivity.mSingleton.mPackageInfo.versionCode + "." + packageName + ".obb";
        File expPath = new File(path);

        if (expPath.exists()) {
            Log.i("pirates", "Extract try obb");
            try {
                Timer timer = new Timer();
                extractResult = extractZip(expPath.getPath(), pathToExtract, "");
                timer.dump("extractZip('" + expPath.getPath() + "')");
            }
            catch(Exception ex)
            {
                Log.e("pirates", "Extract exception" + ex.getMessage());
                extractResult = false;
            }
        } else {
            // With no OBB, the APK itself is the archive, but only when its assets root lists a
            // GameData entry.
            AssetManager aManager = FullscreenActivity.mSingleton.getAssets();

            String rootAssetDir[] = null;
            boolean hasAssets = false;
            try {
                // If listing fails, rootAssetDir stays null, which counts as having no assets.
                rootAssetDir = aManager.list("");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (rootAssetDir != null)
                for (int i = 0; i < rootAssetDir.length; i++) {
                    if (rootAssetDir[i].equals("GameData")) {
                        hasAssets = true;
                    }
                }

            if (hasAssets) {
                PackageManager pm = FullscreenActivity.mSingleton.getPackageManager();
                String appLocation = "";
                // Finds this package's APK path by scanning the installed applications. If nothing
                // matches, appLocation stays empty.
                for (ApplicationInfo app : pm.getInstalledApplications(0)) {
                    if (app.packageName.equals(FullscreenActivity.mSingleton.getApplicationContext().getPackageName()))
                        appLocation = app.sourceDir;
                }

                Log.i("pirates", "Pirates location: " + appLocation);
                expPath = new File(appLocation);
                if (expPath.exists()) {
                    Log.i("pirates", "Extracting APK.");
                    try {
                        Timer timer = new Timer();
                        extractResult = extractZip(expPath.getPath(), pathToExtract, "assets/GameData/");
                        timer.dump("extractZip('" + expPath.getPath() + "')");
                    } catch (Exception ex) {
                        Log.e("pirates", "Extract exception: " + ex.getMessage());
                        extractResult = false;
                    }
                } else {
                    Log.e("pirates", "APK NOT FOUND!");
                    extractResult = false;
                }
            }
        }


        Log.i("pirates", "Extract complete");
    }

    /**
     * Measures wall-clock time. Each dump logs the milliseconds since construction or since the
     * previous dump, then restarts the count from now.
     */
    class Timer {
        long start = System.currentTimeMillis();
        public void dump(String tag) {
            long fin = System.currentTimeMillis();
            Log.i("pirates", tag + ": " + (fin - start) + " ms.");
            start = fin;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the UI thread once doInBackground returns. On failure the dialog can't be cancelled,
     * and its only button, OK, finishes the activity.
     */
    @Override
    protected void onPostExecute(Void result) {

        if (extractResult) {
            FullscreenActivity.mSingleton.runOnUiThread(new Runnable() {
                public void run() {
                    FullscreenActivity.mSingleton.activateMainView();
                }
            });

        } else {
            AlertDialog ad = new AlertDialog.Builder(FullscreenActivity.mSingleton).create();
            ad.setCancelable(false); // This blocks the 'BACK' button
            ad.setMessage("Something going wrong...");
            ad.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    FullscreenActivity.mSingleton.finish();
                }
            });
            ad.show();
        }
    }

    /**
     * A NameNotFoundException is only printed, which leaves extractResult at whatever extract last
     * set it to.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            extract();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }
}

/*
 * Fetches a gomap JSON over HTTP, checks its shape, and makes sure that each media file it lists
 * is on disk with the right MD5. The outcome goes to a listener on the main thread.
 * checkMediaFilesAvailability starts a FileAvailabilityChecker thread, which validates the gomap
 * and derives a unique filename per orientation. It then polls the media directory about once a
 * second, asking the download manager for any missing or corrupt file, until all are present or
 * the gomap's waiting time runs out. purgeMediaDirectory deletes plain files older than the purge
 * TTL, or all of them when forced; isMediaAvailable refreshes a file's modification time on each
 * good check, which keeps media in use out of the purge.
 */
package com.calrolin.ghostover;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
class BDGhostoverMediaManager {
    
    private static final String TAG = "BDGOMediaManager";
    
    private class FileAvailabilityChecker implements Runnable {

        private URL gomapMediaURL;
        private BDArenaGhostOverMediaManagerListener listener;

        public FileAvailabilityChecker(URL url, BDArenaGhostOverMediaManagerListener listener) {
            this.gomapMediaURL = url;
            this.listener = listener;
        }

        /**
         * Each invoke method posts to the main-thread handler, so listener callbacks run on the
         * main looper rather than on this worker thread; a null listener just drops the result.
         */
        private void invokeFailure() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.mediaFailure();
                    }
                }
            });
        }

        private void invokeNotAvailable() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.mediaNotAvailable();
                    }
                }
            });
        }

        private void invokeSuccess(final JSONObject gomap) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.mediaSuccess(gomap);
                    }
                }
            });
        }

        public void run() {
            HttpURLConnection httpConnection = null;
            try {
                StringWriter writer = new StringWriter();
                // open connection
                httpConnection = (HttpURLConnection) gomapMediaURL.openConnection();
                // A connect that takes longer than 15 seconds throws an IOException, which is
                // reported as mediaFailure.
                httpConnection.setConnectTimeout(15 * 1000);
                httpConnection.connect();
                // read JSON from the file
                BufferedReader reader = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                char[] buffer = new char[4096];
                int dataLength;
                // The whole body is gathered into one string first, because JSONObject parses
                // complete text only.
                while ((dataLength = reader.read(buffer, 0, 4096)) > 0) {
                    writer.write(buffer, 0, dataLength);
                }
                String contentString = writer.toString();
                writer.close();
                reader.close();
                // Try to parse...
                JSONObject jsonGOMap = new JSONObject(contentString);
                // Problems with the data itself report mediaFailure, while media still missing
                // after the wait report mediaNotAvailable.
                if (!validateGomap(jsonGOMap)) {
                    invokeFailure();
                    return;
                } else {
                    // prepare downloading
                    BDGhostoverMediaData portraitMediaData = null;
                    BDGhostoverMediaData landscapeMediaData = null;
                    // Each orientation present in media_files gets a MediaData; its constructor
                    // throws JSONException on a missing key, which ends in mediaFailure.
                    JSONObject mediaFilesJSON = jsonGOMap.getJSONObject("ghostover").getJSONObject("media_files");
                    if (mediaFilesJSON.has("portrait")) {
                        portraitMediaData = new BDGhostoverMediaData(mediaFilesJSON.getJSONObject("portrait"));
                        // The unique name is the MD5 of the URL and the expected checksum joined
                        // by an underscore, plus .ghostover. A new URL, or new content at the same
                        // URL, therefore gets a new file instead of reusing a stale one.
                        String uniqueMediaFilename = BDUtils.md5(portraitMediaData.getContentUrl() + "_" + portraitMediaData.getMd5Sum()) + ".ghostover";
                        portraitMediaData.setUniqueMediaFilename(uniqueMediaFilename);
                        // The name is also written back into the gomap JSON, so the receiver of
                        // mediaSuccess can find the file under unique_media_file_name.
                        mediaFilesJSON.getJSONObject("portrait").put("unique_media_file_name", uniqueMediaFilename);
                    }
                    if (mediaFilesJSON.has("landscape")) {
                        landscapeMediaData = new BDGhostoverMediaData(mediaFilesJSON.getJSONObject("landscape"));
                        String uniqueMediaFilename = BDUtils.md5(landscapeMediaData.getContentUrl() + "_" + landscapeMediaData.getMd5Sum()) + ".ghostover";
                        landscapeMediaData.setUniqueMediaFilename(uniqueMediaFilename);
                        mediaFilesJSON.getJSONObject("landscape").put("unique_media_file_name", uniqueMediaFilename);
                    }
                    // now check for media availability
                    int waitTimeForMedia = jsonGOMap.getJSONObject("ghostover").optInt("prefetching_waiting_time_before_failure", 0);
                    long startTimeInMillis = System.currentTimeMillis();
                    BDGhostover.log(TAG, "Media checking wait time: " + waitTimeForMedia);

                    boolean allOK = false;
                    // E.g. with a wait of 5, missing media are rechecked about once a second until
                    // a pass finds everything or 5000 ms have passed since the start. Downloads
                    // still running are not restarted, because retrieveMediaForData skips an
                    // identifier that is in progress.
                    do {
                        // check media availability
                        BDGhostover.log(TAG, "Media checking");
                        allOK = true;
                        if (portraitMediaData != null) {
                            // isMediaAvailable deletes a file whose MD5 does not match, so the
                            // download triggered next replaces it.
                            if (!isMediaAvailable(portraitMediaData.getUniqueMediaFilename(), portraitMediaData.getMd5Sum())) {
                                allOK = false;
                                // trigger download for the portrait media
                                fileDownloadManager.retrieveMediaForData(portraitMediaData);
                            }
                        }
                        if (landscapeMediaData != null) {
                            if (!isMediaAvailable(landscapeMediaData.getUniqueMediaFilename(), landscapeMediaData.getMd5Sum())) {
                                allOK = false;
                                // trigger download for the landscape media
                                fileDownloadManager.retrieveMediaForData(landscapeMediaData);
                            }
                        }
                        if (allOK == false) {
                            if (waitTimeForMedia == 0) {
                                invokeFailure();
                                return;
                            }
                            try {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException ex) {
                                invokeFailure();
                            }
                        }
                    } while (((System.currentTimeMillis() - startTimeInMillis) < (waitTimeForMedia * 1000L)) && (allOK == false));
                    
                    // allOK false here means the wait ran out with media still missing; the
                    // download threads keep running, so a later check may succeed.
                    if (allOK == false) {
                        invokeNotAvailable();
                        return;
                    } else {
                        invokeSuccess(jsonGOMap);
                        return;
                    }
                }
            } catch (IOException e) {
                invokeFailure();
            } catch (JSONException e) {
                invokeFailure();
            } finally {
                // closes the reader's stream too, when the read failed
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
        }
    }

    /**
     * The three outcomes of a check; each is delivered on the main thread through mainHandler.
     */
    interface BDArenaGhostOverMediaManagerListener {
        void mediaNotAvailable();
        void mediaSuccess(JSONObject gomap);
        void mediaFailure();
    }

    private Context context;
    private BDGhostoverFileDownloadManager fileDownloadManager;
    /**
     * Bound to the main looper in the constructor, so the manager can be created on any thread and
     * still report results on the main thread.
     */
    private Handler mainHandler;

    BDGhostoverMediaManager(Context context) {
        this.context = context;
        // init download manager
        fileDownloadManager = new BDGhostoverFileDownloadManager(context, BDGhostover.getMediaDirectoryPath(context));
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A file that exists with a matching MD5 counts as present, and touching its modification time
     * marks it as recently used for purgeMediaDirectory. A mismatch deletes the file so that a new
     * download can replace it.
     */
    private boolean isMediaAvailable(String uniqueMediaFilename, String md5Sum) {
        File mediaFile = new File(BDGhostover.getMediaDirectoryPath(context), uniqueMediaFilename);
        if (!mediaFile.exists()) {
            return false;
        } else {
            String actualMD5 = BDUtils.md5FromFile(mediaFile.getAbsolutePath());
            if (!actualMD5.equals(md5Sum)) {
                mediaFile.delete();
                return false;
            } else {
                // here media file exist and has the same MD5
                mediaFile.setLastModified(System.currentTimeMillis());
                return true;
            }
        }
    }

    /**
     * Reading each required key with a typed getter is the check itself: a missing key or a wrong
     * type throws, and the method returns false. An empty supported_orientations array passes.
     */
    private boolean validateGomap(JSONObject contentJSON) {
        try {
            JSONObject gomap = contentJSON.getJSONObject("ghostover");
            String version = gomap.getString("version");
            boolean showMuteButton = gomap.getBoolean("show_mute_button");
            boolean isInitiallyMuted = gomap.getBoolean("is_initially_muted");
            boolean pauseOnUnsupportedRotation = gomap.getBoolean("pause_on_unsupported_rotation");
            int pauseOnUnsupportedRotationTimeout = gomap.getInt("pause_on_unsupported_rotation_timeout_in_secs");
            JSONArray supportedOrientations = gomap.getJSONArray("supported_orientations");
            JSONObject mediaFilesModels = gomap.getJSONObject("media_files");
            // Every listed orientation must be portrait or landscape and have a valid media entry;
            // e.g. ["portrait", "square"] fails at square even when portrait is valid.
            for (int i = 0; i < supportedOrientations.length(); i++) {
                String currentOrientation = supportedOrientations.getString(i);
                if (currentOrientation.equalsIgnoreCase("portrait") || currentOrientation.equalsIgnoreCase("landscape")) {
                    // try to parse current media data
                    if (!BDGhostoverMediaData.validateMediaData(mediaFilesModels.getJSONObject(currentOrientation))) {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Returns at once; the outcome arrives later through the listener on the main thread.
     */
    void checkMediaFilesAvailability(URL fileUrl, BDArenaGhostOverMediaManagerListener listener) {
        Thread availabilityThread = new Thread(new FileAvailabilityChecker(fileUrl, listener));
        availabilityThread.start();
    }

    /**
     * With force false, only files last modified more than MEDIA_DIRECTORY_PURGE_FILE_TTL_IN_SECS
     * seconds ago are deleted; subdirectories are never deleted.
     */
    void purgeMediaDirectory(boolean force) {
        File mediaDirectory = new File(BDGhostover.getMediaDirectoryPath(context));
        if (mediaDirectory.exists() && mediaDirectory.isDirectory()) {
            ArrayList<File> filesToDelete = new ArrayList<File>();
            long now = System.currentTimeMillis();
            File[] contentFiles = mediaDirectory.listFiles();
            // listFiles returns null when the directory cannot be read, and then nothing is
            // purged.
            if (contentFiles == null) {
                return;
            }
            for (File file : contentFiles) {
                long lastModified = file.lastModified();
                // check age
                if (force || ((now - lastModified) > (BDGhostover.MEDIA_DIRECTORY_PURGE_FILE_TTL_IN_SECS * 1000L))) {
                    // is a file
                    if (!file.isDirectory()) {
                        filesToDelete.add(file);
                    }
                }
            }
            for (File file : filesToDelete) {
                file.delete();
            }
        }
    }
}

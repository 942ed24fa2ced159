/*
 * Downloads media files on background threads, one thread per request, and skips a request whose
 * session identifier is already in progress. retrieveMediaForData builds the identifier from the
 * app package name and the media's unique filename, records it in a static list shared by every
 * instance, and starts a FileDownloader thread. The thread streams the content URL into a .temp
 * file in the destination directory and then renames it over the final name. It removes the
 * identifier whether the download succeeded or failed, so a later call can start the download
 * again. The media data must already carry its unique filename, because the identifier and both
 * file names are built from it.
 */
package com.calrolin.ghostover;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

@SuppressWarnings("unused")
class BDGhostoverFileDownloadManager {
    
    private static final String TAG = "BDGOFileDownloadManager";
    
    private Context context;
    private String destinationDirectory;
    /**
     * Static, so every manager instance shares one list of running downloads. Vector synchronizes
     * each single call, which matters because download threads remove entries while callers add
     * them.
     */
    private static Vector<String> runningSessionsIdentifiers = new Vector<String>();
    
    private class FileDownloader implements Runnable {

        private String sessionIdentifier;
        private BDGhostoverMediaData mediaData;

        public FileDownloader(String sessionIdentifier, BDGhostoverMediaData mediaData) {
            this.sessionIdentifier = sessionIdentifier;
            this.mediaData = mediaData;
        }
        
        public void run() {
            File downloadedFile = null;
            BufferedOutputStream downloadedStream = null;
            HttpURLConnection downloadConnection = null;
            try {
                // Data goes to a .temp sibling first, so the final name only appears once the
                // whole body is written; e.g. abc.ghostover is written as abc.ghostover.temp.
                String tempFile = mediaData.getUniqueMediaFilename() + ".temp";
                downloadedFile = new File(destinationDirectory, tempFile);
                URL downloadUrl = new URL(mediaData.getContentUrl());
                downloadedStream = new BufferedOutputStream(new FileOutputStream(downloadedFile));
                downloadConnection = (HttpURLConnection)downloadUrl.openConnection();
                // Both timeouts are 15 seconds. A slow connect, or a 15 s gap between received
                // bytes, throws into the catch, which removes the partial file.
                downloadConnection.setConnectTimeout(15*1000);
                downloadConnection.setReadTimeout(15*1000);
                downloadConnection.connect();

                // download the file
                InputStream inputStream = new BufferedInputStream(downloadConnection.getInputStream());
                byte buffer[] = new byte[4096];
                int dataLength;
                while ((dataLength = inputStream.read(buffer, 0, 4096)) > 0) {
                    downloadedStream.write(buffer, 0, dataLength);
                }
                downloadedStream.close();
                inputStream.close();
                File destinationFile = new File(destinationDirectory, mediaData.getUniqueMediaFilename());
                // Any earlier file under the final name is deleted so that the rename replaces it.
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }
                // move temp
                if (!downloadedFile.renameTo(destinationFile)) {
                    BDGhostover.log(TAG, "Download file error: Cannot move file");
                } else {
                    BDGhostover.log(TAG, "Download file succeed");
                }
                // Removing the identifier only after the rename lets retrieveMediaForData start a
                // fresh download of the same media when it is asked again.
                runningSessionsIdentifiers.remove(sessionIdentifier);
            } catch(Exception ex) {
                BDGhostover.log(TAG, "Download file error: " + ex.getMessage());
                // the connection's stream is closed with it, and the partial file goes before another download may start
                if (downloadConnection != null) {
                    downloadConnection.disconnect();
                }
                // downloadedStream is assigned only after the temp file was opened, so a non-null
                // stream means a partial file exists to delete.
                if (downloadedStream != null) {
                    try {
                        downloadedStream.close();
                    } catch (IOException e) {
                        // the file is deleted all the same
                    }
                    downloadedFile.delete();
                }
                runningSessionsIdentifiers.remove(sessionIdentifier);
            }
        }
    }

    BDGhostoverFileDownloadManager(Context context, String destinationDirectory) {
        this.context = context;
        this.destinationDirectory = destinationDirectory;
    }
    
    /**
     * synchronized makes the contains check and the add atomic for calls on this instance, so
     * simultaneous requests for the same media start one thread. Returns at once; the result is
     * only the file appearing on disk. E.g. package p and file f.ghostover give
     * p|f.ghostover|download_session.
     */
    synchronized void retrieveMediaForData(BDGhostoverMediaData mediaData) {
        String sessionIdentifier = BDUtils.getAppPackageName(context) + "|" + mediaData.getUniqueMediaFilename() + "|download_session";
        if (runningSessionsIdentifiers.contains(sessionIdentifier)) {
            BDGhostover.log(TAG, "Download already started for " + sessionIdentifier);
        } else {
            BDGhostover.log(TAG, "Start download for " + sessionIdentifier);
            runningSessionsIdentifiers.add(sessionIdentifier);
            Thread downloadThread = new Thread(new FileDownloader(sessionIdentifier, mediaData));
            downloadThread.start();
        }
    }
}

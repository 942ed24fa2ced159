/*
 * Splits a downloaded .ghostover clip into PNG frames and an MP3 audio file in the media directory
 * and returns the clip's metadata. The file starts with a Base64 JSON header ended by ';', which
 * parseHeader turns into a BDGhostoverClipData; the header also gives the frame and audio boundary
 * strings. Sections follow, each made of a boundary, a decimal byte count, ';' and that many body
 * bytes: the first number_of_frames sections are frames and the next is audio. parse runs a
 * byte-at-a-time state machine over 2048-byte reads, driven by headerFound, boundaryFound and
 * currentBodyBytesCountFound. Each body is written to a .temp file, which is renamed into place
 * once it is complete.
 */
package com.calrolin.ghostover;

import android.content.Context;
import android.graphics.Rect;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
class BDGhostoverParser {
    
    private static final String TAG = "BDGOParser";

    private Context context;
    private String ghostoverFile;
    private String baseOutputFilename;

    /**
     * Number of the frame being written. It decides whether the next section is a frame (while
     * below number_of_frames) or the audio, and it names the frame file.
     */
    private int currentFrameIndex = 0;
    private BDGhostoverClipData clipData;
    private String frameBoundary = null;
    private String audioBoundary = null;
    private boolean headerFound = false;
    private boolean boundaryFound = false;
    /**
     * True once the ';' after a section's byte count has been read, meaning the following bytes
     * are body.
     */
    private boolean currentBodyBytesCountFound = false;
    private int currentBodyBytesCount;
    private int currentBodyBytesSaved;
    private BufferedOutputStream outputStream;
    /**
     * Final name of the file being written; outputStream writes to outputPath plus .temp until the
     * save renames it.
     */
    private String outputPath;

    /**
     * Touching the modification time on a hit keeps cached output from aging out of the media
     * directory purge.
     */
    private boolean fileForAudioExists() {
        String fileAudioPath = BDGhostover.getMediaDirectoryPath(context) + "/" + baseOutputFilename + "_audio.mp3";
        File audioFile = new File(fileAudioPath);
        if (audioFile.exists()) {
            audioFile.setLastModified(System.currentTimeMillis());
            return true;
        }
        return false;
    }

    private boolean fileForFrameExists(int frameIndex) {
        // E.g. base name clip and index 3 give <media dir>/clip_frame_3.png.
        String fileFramePath = BDGhostover.getMediaDirectoryPath(context) + "/" + baseOutputFilename + "_frame_" + frameIndex + ".png";
        File frameFile = new File(fileFramePath);
        if (frameFile.exists()) {
            frameFile.setLastModified(System.currentTimeMillis());
            return true;
        }
        return false;
    }
    
    private void openOutputStreamForAudio() throws FileNotFoundException {
        String fileAudioPath = BDGhostover.getMediaDirectoryPath(context) + "/" + baseOutputFilename + "_audio.mp3";
        // written under a temporary name until it is saved whole
        outputPath = fileAudioPath;
        outputStream = new BufferedOutputStream(new FileOutputStream(fileAudioPath + ".temp"));
    }

    private void openOutputStreamForFrame() throws FileNotFoundException {
        String fileFramePath = BDGhostover.getMediaDirectoryPath(context) + "/" + baseOutputFilename + "_frame_" + currentFrameIndex + ".png";
        outputPath = fileFramePath;
        outputStream = new BufferedOutputStream(new FileOutputStream(fileFramePath + ".temp"));
    }
    
    private void parseHeader(String stringHeader) throws JSONException {
        // The header text is Base64; the decoded bytes become a string in the platform default
        // charset and are parsed as JSON.
        String headerJSONString = new String(Base64.decode(stringHeader, Base64.DEFAULT));
        // read header
        JSONObject headerJSON = new JSONObject(headerJSONString);
        // set boundaries
        frameBoundary = headerJSON.getString("boundary_frame");
        audioBoundary = headerJSON.getString("boundary_audio");
        // read header data
        clipData = new BDGhostoverClipData();
        clipData.setVersion(headerJSON.getString("version"));
        clipData.setFrameWidth(headerJSON.getInt("frame_width"));
        clipData.setFrameHeight(headerJSON.getInt("frame_height"));
        clipData.setNumberOfFrames(headerJSON.getInt("number_of_frames"));
        clipData.setFps(headerJSON.getInt("fps"));
        clipData.setOrientation(headerJSON.getString("orientation"));
        clipData.setDuration((float)headerJSON.getDouble("duration"));
        clipData.setHasAudio(headerJSON.getBoolean("has_audio"));
        clipData.setMediaFileName(baseOutputFilename);
        // read calls to actions
        JSONArray actionsJSONArray = headerJSON.optJSONArray("call_to_action");
        if (actionsJSONArray == null) {
            return;
        }
        for (int i = 0; i < actionsJSONArray.length(); i++) {
            JSONObject actionJSON = actionsJSONArray.getJSONObject(i);
            BDGhostoverCallToAction action = new BDGhostoverCallToAction();
            action.setActionId(actionJSON.getString("action_id"));
            action.setStartTime(actionJSON.getDouble("start_time"));
            action.setEndTime(actionJSON.getDouble("end_time"));
            int origin_x = actionJSON.getInt("x");
            int origin_y = actionJSON.getInt("y");
            // Rect takes left, top, right and bottom, so right and bottom are origin plus size;
            // e.g. x 10, y 20, width 100, height 50 give Rect(10, 20, 110, 70).
            Rect actionRect = new Rect(origin_x, origin_y, origin_x + actionJSON.getInt("width"), origin_y + actionJSON.getInt("height"));
            action.setPosition(actionRect);
            clipData.addCallToAction(action);
        }
    }
    
    /**
     * Closing before the rename puts all buffered bytes on disk under .temp. Setting outputStream
     * to null makes the next write open a new file and tells parse's finally that nothing is half
     * written.
     */
    private void saveAudio() throws IOException {
        outputStream.flush();
        outputStream.close();
        outputStream = null;
        new File(outputPath + ".temp").renameTo(new File(outputPath));
        BDGhostover.log(TAG, "Audio saved");
    }

    private void saveFrame() throws IOException {
        outputStream.flush();
        outputStream.close();
        outputStream = null;
        new File(outputPath + ".temp").renameTo(new File(outputPath));
        BDGhostover.log(TAG, "Frame saved: " + currentFrameIndex);
        // Advancing only after a save makes the next section the next frame, or the audio once all
        // frames are saved.
        currentFrameIndex++;
    }

    private void writeDataForAudio(byte[] buffer, int offset, int length) throws IOException {
        // Opened lazily on the first body byte, so a section with a zero count never creates a
        // file.
        if (outputStream == null) {
            openOutputStreamForAudio();
        }
        outputStream.write(buffer, offset, length);
    }

    private void writeDataForFrame(byte[] buffer, int offset, int length) throws IOException {
        if (outputStream == null) {
            openOutputStreamForFrame();
        }
        outputStream.write(buffer, offset, length);
    }

    BDGhostoverParser(Context context, String ghostoverFilePath, String outputBasePath) {
        super();
        this.context = context;
        ghostoverFile = ghostoverFilePath;
        baseOutputFilename = outputBasePath;
    }

    BDGhostoverClipData parse() {
        // try-with-resources closes the clip file on every exit, including the early return for a
        // cached clip.
        try (BufferedInputStream clipInputStream = new BufferedInputStream(new FileInputStream(ghostoverFile))) {
            byte[] fileBuffer = new byte[2048];
            int bytesread;
            StringBuilder buffer = null;
            // While headerFound is false, each chunk is first scanned for the header's end.
            // itemsread counts how many bytes of the chunk the header used, including the ';', and
            // the rest of the chunk goes to the section loop.
            while ((bytesread = clipInputStream.read(fileBuffer, 0, 2048)) > 0) {
                int itemsread = 0;
                if (!headerFound) {
                    String readString = null;
                    for (int byteNumber = 0; byteNumber < bytesread; byteNumber++) {
                        itemsread++;
                        // Each byte becomes a one-character string that is compared or appended,
                        // so the header and the counts are read as single-byte text.
                        readString = new String(fileBuffer, byteNumber, 1);
                        if (readString.equalsIgnoreCase(";")) {
                            headerFound = true;
                            if (buffer != null) {
                                parseHeader(buffer.toString());
                            }
                            // modify the start point for the next loop
                            boolean clipIsInCache = true;
                            for (int frame_number = 0; frame_number < clipData.getNumberOfFrames(); frame_number++) {
                                if (!fileForFrameExists(frame_number)) {
                                    clipIsInCache = false;
                                    break;
                                }
                            }
                            if (!clipIsInCache) {
                                // Clearing the buffer drops the header text, so the section loop
                                // starts matching the first boundary from empty.
                                buffer = null;
                            } else {
                                if (fileForAudioExists()) {
                                    BDGhostover.log(TAG, "Parsing already OK");
                                    return clipData;
                                } else {
                                    buffer = null;
                                }
                            }
                            // Ends the header scan at the ';', leaving itemsread just past it.
                            break;
                        }
                        else {
                            if (buffer == null) {
                                buffer = new StringBuilder();
                            }
                            buffer.append(readString);
                        }
                    }
                }
                // check flag
                if (itemsread < bytesread) {
                    for (int byteNumber = itemsread; byteNumber < bytesread; byteNumber++) {
                        if (!boundaryFound) {
                            // read byte by byte unless boundary is found
                            if (buffer == null) {
                                buffer = new StringBuilder();
                            }
                            buffer.append(new String(fileBuffer, byteNumber, 1));
                            // Which boundary to match depends on currentFrameIndex: the frame
                            // boundary while frames remain, the audio boundary after. The buffer
                            // must equal the boundary exactly, so a boundary has to begin right
                            // where the previous body ended.
                            if (currentFrameIndex < clipData.getNumberOfFrames()) {
                                if (!buffer.toString().equalsIgnoreCase(frameBoundary)) {
                                    continue;
                                }
                                boundaryFound = true;
                                currentBodyBytesCountFound = false;
                            } else {
                                if (!buffer.toString().equalsIgnoreCase(audioBoundary)) {
                                    continue;
                                }
                                boundaryFound = true;
                                currentBodyBytesCountFound = false;
                            }
                        } else if (currentBodyBytesCountFound) {
                            // boundary was found
                            if (currentFrameIndex < clipData.getNumberOfFrames()) {
                                // write current byte to a file
                                writeDataForFrame(fileBuffer, byteNumber, 1);
                                // increment how many bytes were read
                                currentBodyBytesSaved++;
                                // E.g. with a count of 3, the third byte brings
                                // currentBodyBytesSaved to 3, which saves the frame and returns
                                // the state to boundary search.
                                if (currentBodyBytesSaved >= currentBodyBytesCount) {
                                    // save the frame
                                    saveFrame();
                                    // reset for next frame
                                    boundaryFound = false;
                                    currentBodyBytesCountFound = false;
                                }
                                continue;
                            } else {
                                // write current byte to a file
                                writeDataForAudio(fileBuffer, byteNumber, 1);
                                // increment how many bytes were read
                                currentBodyBytesSaved++;
                                if (currentBodyBytesSaved >= currentBodyBytesCount) {
                                    // save the audio
                                    saveAudio();
                                    // reset for next frame
                                    boundaryFound = false;
                                    currentBodyBytesCountFound = false;
                                }
                                continue;
                            }
                        } else {
                            // Between a boundary and the ';' the bytes are the decimal body
                            // length; e.g. 2048; sets currentBodyBytesCount to 2048.
                            String readString = new String(fileBuffer, byteNumber, 1);
                            if (readString.equalsIgnoreCase(";")) {
                                currentBodyBytesCountFound = true;
                                if (buffer != null) {
                                    currentBodyBytesCount = Integer.parseInt(buffer.toString());
                                    currentBodyBytesSaved = 0;
                                    // A zero count closes the section at once: no file is opened
                                    // and currentFrameIndex does not advance, so the next section
                                    // is matched against the same boundary.
                                    if (currentBodyBytesCount == 0) {
                                        boundaryFound = false;
                                        currentBodyBytesCountFound = false;
                                    }
                                }
                            } else {
                                if (buffer == null) {
                                    buffer = new StringBuilder();
                                }
                                buffer.append(readString);
                                continue;
                            }
                        }
                        // Reached only after a boundary match or the ';' of a count, so the next
                        // step starts with an empty buffer; body bytes and growing buffers skip
                        // this line through continue.
                        buffer = null;
                    } 
                }
            }
            BDGhostover.log(TAG, "Parse OK");
            // At end of file the header metadata is returned; the frames already saved stay on
            // disk under their final names.
            return clipData;
        } catch (FileNotFoundException e) {
            BDGhostover.log(TAG, "Parse error, clip not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            BDGhostover.log(TAG, "Parse error, clip not read: " + e.getMessage());
            return null;
        } catch (JSONException e) {
            BDGhostover.log(TAG, "Parse error, header not valid: " + e.getMessage());
            return null;
        } finally {
            if (outputStream != null) {
                // a frame or the audio was left half written
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // the file is deleted all the same
                }
                // Only the .temp file is removed; outputs already renamed stay as cache for the
                // next parse.
                new File(outputPath + ".temp").delete();
            }
        }
    }
}

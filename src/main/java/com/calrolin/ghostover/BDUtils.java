/*
 * Static helpers for pixel conversion, display size, MD5 hex digests and filling the macros in ad
 * and tracking URLs. The tag parser and the tracker call replaceMacroInUrl on every URL. It reads
 * the flags kept by BDUniqueIdentifierUtils, so its output depends on whether an advertising id
 * lookup has already run.
 */
package com.calrolin.ghostover;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class BDUtils {

    static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale relative to the baseline density. For example, at 480 dpi,
        // 10 dp becomes 10 * 3 = 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    static String getAppPackageName (Context context) {
        return context.getPackageName();
    }

    /**
     * Get screen's height on pixels
     * @param context Context
     * @return int
     */
    static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }


    /**
     * Get screen's width on pixels
     * @param context Context
     * @return int
     */
    static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Create an MD5 hash from a string
     * @param s String
     * @return String
     */
    static String md5 (String s) {
        try {
            // Create MD5 Hash
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII input the digest
            // depends on that charset.
            messageDigest.update(s.getBytes());
            byte messageDigestMD5[] = messageDigest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigestMD5 : messageDigestMD5) {
                String h = Integer.toHexString(0xFF & aMessageDigestMD5);
                // Pads single-digit bytes: 0x0A gives "a", then "0a". The result is therefore
                // always 32 hex characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The empty string signals that MD5 was unavailable.
        return "";
    }

    /**
     * Create an MD5 Hash from a file's contents
     * @param filepath String
     * @return String
     */
    static String md5FromFile (String filepath) {
        // try-with-resources closes the stream on every path; any failure falls through to the
        // empty string below.
        try (FileInputStream fis = new FileInputStream(filepath)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] dataBytes = new byte[1024];

            int nread = 0;
            while ((nread = fis.read(dataBytes)) != -1) {
                if (nread > 0) {
                    md.update (dataBytes,0,nread);
                }
            }
            byte[] mdbytes = md.digest();

            // Convert the bytes to hex format
            StringBuffer sb = new StringBuffer();
            for (byte aMdbyte : mdbytes) {
                String hex = Integer.toHexString(0xff & aMdbyte);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    static String replaceMacroInUrl (Context context, String url, String adid) {

        // All four cache-busting macros get the current time in milliseconds, each from its own
        // call, so the values can differ slightly.
        String urlReplaced = url.replace("%%BDGORANDOM%%", "" + System.currentTimeMillis())
                .replace("%%CACHEBUSTER%%", "" + System.currentTimeMillis())
                .replace("[timestamp]", "" + System.currentTimeMillis())
                .replace("[random]", "" + System.currentTimeMillis())

                .replace("%%BDGOAPPID%%", getAppPackageName(context))
                .replace("%%BDGOPLSERV%%", BDUniqueIdentifierUtils.getInstance().isPlayServicesAvailable() ? "1" : "0")
                .replace("%%BDGOISLAT%%", BDUniqueIdentifierUtils.getInstance().isLimitAdTrackingEnabled() ? "1" : "0");

        // A null adid empties the macro rather than leaving the placeholder in the URL.
        if (adid != null) {
            urlReplaced = urlReplaced.replace("%%BDGOADVID%%", adid);
        } else {
            urlReplaced = urlReplaced.replace("%%BDGOADVID%%", "");
        }

        urlReplaced = urlReplaced.replace("%%BDGODEVSYSNAME%%", "Android");

        // Build values are URL-encoded because model and release strings can contain spaces or
        // reserved characters. Every Java platform must support UTF-8, so the catch is not reached
        // in practice.
        try {
            urlReplaced = urlReplaced.replace("%%BDGODEVSYSVER%%", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
            urlReplaced = urlReplaced.replace("%%BDGODEVMOD%%", URLEncoder.encode(Build.MODEL, "UTF-8"));
            urlReplaced = urlReplaced.replace("%%BDGODEVMAN%%", URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Ignored
        }

        // The SDK version is inserted without encoding, unlike the Build values.
        urlReplaced = urlReplaced.replace("%%BDGOSDKVER%%", BDGhostover.getSdkVersion());

        return urlReplaced;
    }

}

/*
 * Gathers device and display facts once, in a lazily created singleton: OS level, maker and model,
 * real screen size, DPI and density, safe-area insets, and an identifier. Construction reads
 * metrics from the activity returned by ADMainActivity.getMainActivity(). The identifier is
 * resolved off the main thread by an AsyncTask, which tries the advertising ID first and falls
 * back to a MAC-based or serial-based ID. Its results land in volatile fields, so the getters can
 * return null until the task finishes. Callers push in screen size, insets, cut-out and soft-bar
 * heights through the refresh and setter methods.
 */
package com.dalbetro.japppipe;

import android.content.Context;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class ADDeviceInfo {
    /**
     * Standard Android density-bucket DPI values, used to pick a fallback DPI in the constructor.
     */
    private final int DPI_120 = 120;
    private final int DPI_160 = 160;
    private final int DPI_240 = 240;
    private final int DPI_280 = 280;
    private final int DPI_320 = 320;
    private final int DPI_360 = 360;
    private final int DPI_400 = 400;
    private final int DPI_420 = 420;
    private final int DPI_480 = 480;
    private final int DPI_560 = 560;
    private final int DPI_640 = 640;

    private String _systemVersion;
    private String _deviceModel;
    private int    _screenWidth;
    private int    _screenHeight;
    /**
     * Stays null until refreshWindowInsets runs, and until then the safe-area getters return
     * fallbacks.
     */
    private Rect   _visibleDisplayFrame;
    private float  _dpiX;
    private float  _dpiY;
    private float  _dpi;
    private float  _density;
    /**
     * Volatile because the background task writes these identifier fields while other threads read
     * them.
     */
    private volatile String _deviceIdentifier;
    private volatile String _advertisingIdentifier;
    private int _cutOutHeight;
    private int _softBarHeight;

    /**
     * Holder idiom: the JVM creates the instance, thread-safely, on the first call to this getter.
     */
    public static ADDeviceInfo get_deviceInfo() { return OODeviceInfoHolder._deviceInfo; }
    private static class OODeviceInfoHolder {
        static ADDeviceInfo _deviceInfo = new ADDeviceInfo();
    }

    private ADDeviceInfo() {
        _systemVersion  = String.valueOf(android.os.Build.VERSION.SDK_INT);
        _deviceModel    = Build.MANUFACTURER + " " + Build.MODEL;

        ADLog.i(this, "asapppipe", "Sys Vers = " + _systemVersion + "; _deviceModel = " + _deviceModel);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ADMainActivity.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        _screenWidth = displayMetrics.widthPixels;
        _screenHeight = displayMetrics.heightPixels;
        _visibleDisplayFrame = null;

        // Overwrites the size just read from getMetrics with the full display size including
        // system bars; DPI and density also come from this second read.
        ADMainActivity.getMainActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        _screenWidth  = displayMetrics.widthPixels;
        _screenHeight = displayMetrics.heightPixels;

        _dpiX = displayMetrics.xdpi;
        _dpiY = displayMetrics.ydpi;
        _dpi  = Math.min(_dpiX, _dpiY);
        _density = displayMetrics.density;

        float densityDpi = displayMetrics.densityDpi;
        float bucketDpi = DPI_160;

        // Every later test overrides the earlier ones, so the bucket ends at the largest threshold
        // not above the density; e.g. density 2.75 passes 2.625 and fails 3.0, giving 420, unless
        // densityDpi is exactly 480.
        if (1.0 > _density)   bucketDpi = DPI_120;
        if (1.0 <= _density)  bucketDpi = DPI_160;
        if (1.5 <= _density)  bucketDpi = DPI_240;
        if (1.75 <= _density) bucketDpi = DPI_280;
        if (2.0 <= _density)  bucketDpi = DPI_320;
        if (2.25 <= _density) bucketDpi = DPI_360;
        if (2.5 <= _density)  bucketDpi = DPI_400;
        if (2.625 <= _density) bucketDpi = DPI_420;
        if (3.0 <= _density || DPI_480 == densityDpi) bucketDpi = DPI_480;
        if (3.5 <= _density)  bucketDpi = DPI_560;
        if (4.0 <= _density || DPI_640 == densityDpi) bucketDpi = DPI_640;

        // A measured DPI 75 or more away from the bucket is replaced by it; e.g. 150 against
        // bucket 320 (off by 170) becomes 320, while 300 (off by 20) is kept.
        if (75.0 <= Math.abs(_dpi - bucketDpi)) {
            _dpi = bucketDpi;
        }

        _deviceIdentifier = null;
        _advertisingIdentifier = null;
        // Starts the asynchronous lookup, so the log below may still print a null identifier.
        generateAdvertisingIdentifier();

        ADLog.i(this, "asapppipe",
                "Resolution(" + _screenWidth + "," + _screenHeight + ") dpi(" + _dpiX + "," + _dpiY + "), dpi = " + _dpi
                + " density:" + _density + " deviceId:" + _deviceIdentifier);
    }

    /**
     * Replaces the real-metrics size taken at construction with the size the caller supplies.
     */
    public void refreshScreensize(int w, int h) {
        _screenWidth   = w;
        _screenHeight  = h;
    }

    public void set_cutOutHeight(int height) {
        _cutOutHeight = height;
    }

    /**
     * Zero or negative heights are ignored and the previous value, initially 0, is kept.
     */
    public void set_softBarHeight(int softBarHeight) {
        if(0 >= softBarHeight) {
            return;
        }
        _softBarHeight = softBarHeight;
    }

    public int get_cutOutHeight() {
        return _cutOutHeight;
    }

    public int get_softBarHeight() {
        return _softBarHeight;
    }

    /**
     * The Rect fields hold inset sizes on each side, not coordinates of a rectangle.
     */
    public void refreshWindowInsets(int insetTop, int insetBottom, int insetLeft, int insetRight) {
        if(null == _visibleDisplayFrame) {
            _visibleDisplayFrame = new Rect();
        }
        _visibleDisplayFrame.top    = insetTop;
        _visibleDisplayFrame.bottom = insetBottom;
        _visibleDisplayFrame.left   = insetLeft;
        _visibleDisplayFrame.right  = insetRight;
    }

    public int get_screenWidth() {
        return _screenWidth;
    }

    public int get_screenHeight() {
        return _screenHeight;
    }

    public int get_safeAreaInsetLeft() {
        return null != _visibleDisplayFrame ? _visibleDisplayFrame.left : 0;
    }

    public int get_safeAreaInsetRight() {
        return null != _visibleDisplayFrame ? _visibleDisplayFrame.right : 0;
    }

    /**
     * Before any insets arrive, the top inset falls back to the cut-out height while the other
     * sides fall back to 0.
     */
    public int get_safeAreaInsetTop() {
        return null != _visibleDisplayFrame ? _visibleDisplayFrame.top : _cutOutHeight;
    }

    public int get_safeAreaInsetBottom() {
        return null != _visibleDisplayFrame ? _visibleDisplayFrame.bottom : 0;
    }

    /**
     * Both resources are looked up by name in the "android" package, where getIdentifier gives 0
     * when one is missing; the height is returned only if config_showNavigationBar exists and is
     * true, and 0 otherwise.
     */
    public int get_NavigationBarHeight() {
        int resourceId_height = ADMainActivity.getMainActivity().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int height = (0 != resourceId_height) ? ADMainActivity.getMainActivity().getResources().getDimensionPixelSize(resourceId_height) : 0;
        int resourceId = ADMainActivity.getMainActivity().getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (0 != resourceId && ADMainActivity.getMainActivity().getResources().getBoolean(resourceId)) {
            return height;
        }
        else {
            return 0;
        }
    }

    public float get_dpiX() { return _dpiX; }
    public float get_dpiY() { return _dpiY; }
    public float get_dpi()  { return _dpi;  }
    public float get_density() { return _density; }

    /**
     * Produces language_COUNTRY, e.g. "en_US"; an empty country gives a trailing underscore such
     * as "en_".
     */
    public String getLocaleIdentifier() {
        return ADMainActivity.getMainActivity().getResources().getConfiguration().locale.getLanguage() + "_" + ADMainActivity.getMainActivity().getResources().getConfiguration().locale.getCountry();
    }
    public String get_systemVersion() { return _systemVersion; }
    public String get_deviceModel()   { return _deviceModel;   }

    /**
     * Prefers the advertising ID ("AADID:" prefix) over the device ID ("MAC:" or "SN:" prefix),
     * and returns null if neither has been resolved.
     */
    public String get_deviceIdentifier() {
        return null != _advertisingIdentifier ? _advertisingIdentifier : _deviceIdentifier;
    }
    public String get_advertisingIdentifier() {
        return _advertisingIdentifier;
    }

    private void generateAdvertisingIdentifier() {
        (new GetAdIdTask()).execute();
    }

    /**
     * Called only from GetAdIdTask on its background thread, after the advertising ID has come
     * back null.
     */
    private void generateDeviceIdentifier() {
        // アドバタイジングID未取得時の場合はデバイスIDを取得
        if(null == _advertisingIdentifier) {
            // The MAC path runs only when the stored SDK level, parsed back to a number, is below
            // M (API 23).
            if (null == _deviceIdentifier) {
                // デバイスID未取得の場合は、Mac アドレスでID取得
                if (Build.VERSION_CODES.M > Float.parseFloat(get_systemVersion())) {
                    // Address can be read only in Android 5.1(API level 22) or lower
                    WifiManager wifiManager = (WifiManager) ADMainActivity.getMainActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    if (null != wifiManager) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        if (null != wifiInfo) {
                            String macAddress = wifiInfo.getMacAddress();

                            if (null != macAddress) {
                                // This one fixed address is rejected, leaving the identifier null
                                // so the serial fallback below is tried.
                                if (!"02:00:00:00:00:00".equals(macAddress)) {
                                    _deviceIdentifier = "MAC:" + macAddress;
                                }
                            }
                        }
                    }
                }
            }
            if (null == _deviceIdentifier) {
                // Mac アドレスも取得できない場合は、シリアルIDを取得
                String serialId = null;
                if (null != Build.SERIAL && !Build.SERIAL.isEmpty()) {
                    serialId = Build.SERIAL;
                    try {
                        // A serial that parses to integer 0 (e.g. "0" or "0000") is discarded;
                        // non-numeric serials throw here and are kept.
                        if (0 == Integer.parseInt(serialId)) serialId = null;
                    } catch (Exception e) {
                        // 数値以外のID(16進数など)はそのまま使用
                    }
                }
                if (null != serialId) {
                    _deviceIdentifier = "SN:" + serialId;
                }
            }
        }
        ADLog.v(this, "asapppipe", "_deviceIdentifier = " + _deviceIdentifier);
    }

    private class GetAdIdTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Blocking lookup, which is why it runs in doInBackground; any exception leaves
                // the advertising ID null and triggers the device-ID fallback.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(ADMainActivity.getMainActivity());
                String adId = info.getId();
                if(null != adId) {
                    _advertisingIdentifier = "AADID:" + adId;
                }
            } catch (Exception e) {
                _advertisingIdentifier = null;
            }
            // Google Advertising ID の取得に失敗した場合、デバイスIDを取得
            if(null == _advertisingIdentifier) {
                generateDeviceIdentifier();
            }
            ADLog.v(this, "asapppipe", "_advertisingIdentifier = " + _advertisingIdentifier);
            return null;
        }
    }
}

/*
 * Hosts a native engine inside an Android activity. It loads two native libraries, forwards
 * lifecycle events, key presses and incoming intent URIs to JNI methods, and offers public helpers
 * for assets, sounds, bitmaps, sharing, mail, notifications, orientation, ads and launching other
 * apps. A static reference to the running instance is set in onCreate and cleared in onDestroy,
 * and getMainActivity reads it; the SoundPool and the Play Games wrapper are also static and are
 * dropped on destroy. Order matters: onCreate builds the root view and notification channel before
 * nativeOnCreate, onPause pauses the GL view before the native side, and onResume resumes both,
 * then replays at most one pending ad press and any queued intent data.
 */
package com.dalbetro.japppipe;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.games.PlayGamesSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

public class ADMainActivity extends Activity
  implements
            Application.ActivityLifecycleCallbacks
{
  /**
   * Orientation codes shared by requestScreenOrientation, which takes them as input, and
   * getScreenOrientation, which returns them; -1 marks an unknown orientation.
   */
  public static final int ADDeviceOrientationPortrait                               = 0;
  public static final int ADDeviceOrientationPortraitUpsideDown                     = 1;
  public static final int ADDeviceOrientationLandscapeLeft                          = 2;
  public static final int ADDeviceOrientationLandscapeRight                         = 3;
  public static final int ADDeviceOrientationFaceUp                                 = 4;
  public static final int ADDeviceOrientationFaceDown                               = 5;
  public static final int ADDeviceOrientationUnknown                                = -1;

  public static final String LOG_TAG = "asapppipe";

  public static final String NOTIFICATION = "notification";

  public static final String _ootbMail = "support@studio.example";

  public static boolean OO_DEBUG_LONG_SCORES;
  public static long OO_LONGSCORE_MULTIPLIER                                          = 1000000;
  public static boolean AD_DEBUG;
  public static boolean AD_NO_APADS;

  public static final int AdSize_Phone                                              = 0;
  public static final int AdSize_SmallTablet                                        = 1;
  public static final int AdSize_Tablet                                             = 2;
  public static final int AdSize_FullScreen                                         = 3;
  public static final int AdSize_Default                                            = 4;

  /**
   * Created lazily by the first loadSound call and shared by every instance; onDestroy drops the
   * reference, so the next loadSound creates a new pool.
   */
  private static SoundPool                                        _soundPool         = null;
  /**
   * Set in onCreate and cleared in onDestroy, so getMainActivity returns null before creation and
   * after destruction.
   */
  private static ADMainActivity                                   _mainActivity      = null;

  /**
   * Static, so it outlives a single activity instance until onDestroy clears it;
   * setGooglePlayGameServices only assigns it while it is null.
   */
  private static ADGooglePlayGameServices                         _googlePlayServices = null;

  /**
   * Gate for checkForNewIntent: while false, queued intent data stays in place and is not sent to
   * the native side.
   */
  public boolean _canHandleIntents;
  /**
   * True between onPause and onResume; read through isPaused.
   */
  private boolean _isPaused;

  private ADRootView _rootView                        = null;
  private ADEGLSurfaceView _glView                    = null;
  private ADGoogleStore _googleStore                  = null;

  IntentFilter _intentFilter;
  OOBroadcastReceiver _receiver;

  /**
   * Pending ad-press flags; onResume forwards at most one of them per resume, in the order
   * interstitial, banner, reward.
   */
  boolean _interstitialPressed                        = false;
  boolean _bannerPressed                              = false;
  boolean _rewardAdPressed                            = false;

  /**
   * setAdView stores the same object in both fields; resetAds clears only _adView, so hideAds and
   * showAds can still reach the container.
   */
  private ADView _adViewContainer                     = null;
  private ADAdView _adView                            = null;

  private ADStringRenderer _strRenderer;

  static
  {
    // load the library
    try
    {
      // Loaded before apppipe-lib. UnsatisfiedLinkError is an Error, so rethrowing it from this
      // static block makes class initialisation fail instead of leaving the activity without its
      // native code.
      System.loadLibrary("freetype-lib");
    }
    catch(UnsatisfiedLinkError e)
    {
      ADLog.e(null,  LOG_TAG, "Could not load native library freetype-lib");
      throw e;
    }

    try
    {
      System.loadLibrary("apppipe-lib");
    }
    catch(UnsatisfiedLinkError e)
    {
      ADLog.e(null, LOG_TAG, "Could not load native library apppipe-lib");
      throw e;
    }
  }

  //jni methods
  public native void nativeOnCreate();
  /**
   * Implemented in the libraries loaded above; a call whose native symbol is missing throws
   * UnsatisfiedLinkError at call time.
   */
  public native void nativeOnResume();
  public native void nativeOnPause();
  public native void nativeOnStop();
  public native void nativeOnDestroy();

  /**
   * The boolean results report whether the native side consumed the key; onKeyDown and onKeyUp
   * pass unconsumed keys to the framework.
   */
  public native boolean nativeBackKeyPressed();
  public native boolean nativeBackKeyReleased();
  public native boolean nativeDPadMenuKeyPressed();
  public native boolean nativeMenuKeyPressed();
  public native boolean nativeMenuKeyReleased();
  public native boolean nativeDPadLeftKeyPressed();
  public native boolean nativeDPadRightKeyPressed();
  public native boolean nativeDPadUpKeyPressed();
  public native boolean nativeDPadDownKeyPressed();
  public native boolean nativeDPadBackKeyPressed();
  public native boolean nativeDPadFireKeyPressed();
  public native boolean nativeDPadPauseKeyPressed();
  public native void nativeInterstitialPressed();
  public native void nativeBannerPressed();
  public native void nativeRewardAdPressed();
  public native void nativeOnNewIntent(String data);
  public native void nativeOnGameCircleReady();

  /////////////////Activity specific methods
  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    ADLog.i(this, LOG_TAG, "onCreate");

    // Assigned first so that code reaching the activity statically during the rest of onCreate,
    // including nativeOnCreate, finds this instance.
    _mainActivity = this;

    ADURLConnection._activityRunning = true;

    _isPaused = false;
    // Intents are not delivered to the native side until something sets this flag to true.
    _canHandleIntents = false;
    super.onCreate(savedInstanceState);
    // The first call obtains the device info object before its identifier is logged on the next
    // line.
    ADDeviceInfo.get_deviceInfo();
    ADLog.i(this, LOG_TAG, "device id = " + ADDeviceInfo.get_deviceInfo().get_deviceIdentifier());

    _glView   = null;

    _rootView = new ADRootView();
    _rootView.setBackgroundColour(0, 0, 0);

    // The filter and receiver are only stored here; nothing in this method registers the receiver.
    _intentFilter = new IntentFilter("com.dalbetro.apppipe.USER_ACTION");
    _receiver = new OOBroadcastReceiver();
    // The channel has to exist before getNotification builds a notification with the same
    // "ChannelID" on Android 8.0 and later.
    createNotificationChannel();

    // Runs after the root view and notification channel exist.
    nativeOnCreate();

    // Initialise the Play Games SDK.
    PlayGamesSdk.initialize(this);
  }

  public void checkForNewIntent()
  {
    String dataString = null;

    if (_canHandleIntents == false)
    {
      return;
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      Uri data = intent.getData();
      if (data != null)
      {
        dataString = data.toString();
      }

      if(dataString != null)
        nativeOnNewIntent(dataString);

      // Clearing the intent even when it had no data means a later resume reads null and does
      // nothing.
      setIntent(null);
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    // Only stores the intent; onResume, which follows, calls checkForNewIntent to forward its
    // data.
    if(intent != null)
      setIntent(intent);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Keeps the display awake for as long as this window is visible.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    configureSystemUiVisibility();
  }

  protected void configureSystemUiVisibility()
  {
    // immersiveSupported always returns true, so the FLAG_FULLSCREEN branch does not run as
    // written.
    if(immersiveSupported())
    {
      configureImmersive();
    }
    else
    {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  protected void configureImmersive()
  {
    if(immersiveSupported())
    {
      // LAYOUT flags let content draw behind the bars; HIDE flags remove them; IMMERSIVE_STICKY
      // makes bars shown by a swipe hide again by themselves.
      int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
              | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

      getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    // layoutInDisplayCutoutMode only exists from API 28, which cutOutSupported checks; SHORT_EDGES
    // lets content extend into the cutout area.
    if(cutOutSupported() == true)
    {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    // The system can reset the hidden-bar flags while another window has focus, so they are
    // applied again each time focus returns.
    if(immersiveSupported() == true)
    {
      if(hasFocus)
      {
        configureImmersive();
      }
    }
  }

  public static boolean cutOutSupported()
  {
    // True on API 28 (P) and later.
    if(Build.VERSION_CODES.P <= android.os.Build.VERSION.SDK_INT)
    {
      return true;
    }

    return false;
  }

  public static boolean immersiveSupported()
  {
    return true;
  }

  @Override
  protected void onDestroy()
  {
    ADLog.i(this, LOG_TAG, "onDestroy");
    // Cleared before the native teardown; ADURLConnection reads this static flag.
    ADURLConnection._activityRunning = false;

    nativeOnDestroy();

    // Clearing the static wrapper lets the next activity instance register a new one through
    // setGooglePlayGameServices.
    _googlePlayServices = null;

    if(_googleStore != null)
    {
      _googleStore.onDestroy();
    }

    _googleStore = null;

    _soundPool  = null;
    _mainActivity = null;

    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    _isPaused = true;

    ADLog.i(this, LOG_TAG, "onPause");

    ADLog.d(this, LOG_TAG, "Resolution(" + ADDeviceInfo.get_deviceInfo().get_screenWidth() + "," + ADDeviceInfo.get_deviceInfo().get_screenHeight() + ") dpi(" + ADDeviceInfo.get_deviceInfo().get_dpiX() + "," + ADDeviceInfo.get_deviceInfo().get_dpiY() + ") density:" + ADDeviceInfo.get_deviceInfo().get_density() + " model = " + ADDeviceInfo.get_deviceInfo().get_deviceModel());


    if(_glView != null)
    {
      // The GL view is paused before the native side is told about the pause.
      _glView.onPause();
    }

    nativeOnPause();

    super.onPause();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    nativeOnStop();
  }

  @Override
  protected void onResume()
  {
    _isPaused = false;
    ADLog.i(this, LOG_TAG, "onResume");
    super.onResume();
    // Runs on every resume; it does nothing until a Play Games wrapper has been registered.
    signInSilently();

    if(_glView != null)
    {
      _glView.onResume();
    }

    nativeOnResume();

    // setAdView puts the same object in both fields, so the first branch applies unless resetAds
    // has cleared _adView.
    if (_adView != null && _adViewContainer != null)
    {
      _adViewContainer.bringToFront();
    }
    else if (_adView != null)
    {
      _adView.bringToFront();
    }

    // Only one pending ad press is forwarded per resume. Example: if both the interstitial and
    // banner flags are set, this resume sends the interstitial and the banner flag stays set until
    // a later resume.
    if (_interstitialPressed)
    {
      _interstitialPressed = false;
      nativeInterstitialPressed();
    }
    else if (_bannerPressed)
    {
      _bannerPressed = false;
      nativeBannerPressed();
    }
    else if (_rewardAdPressed)
    {
      _rewardAdPressed = false;
      nativeRewardAdPressed();
    }

    // Runs last so intent data reaches the native side only after nativeOnResume.
    checkForNewIntent();
    getBaseContext();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    ADLog.i(this, LOG_TAG, "onActivityResult req = " + requestCode + " resultCode = " + resultCode);
    super.onActivityResult(requestCode, resultCode, data);

    // Only the Play Games request codes are routed on, and only if the wrapper is registered;
    // other results get just the super call.
    switch(requestCode)
    {
      // request codes handled by the Google Play Game Services wrapper
      case ADGooglePlayGameServices.AD_GPGS_RC_SIGN_IN:
      case ADGooglePlayGameServices.AD_GPGS_RC_RESOLVE:
      case ADGooglePlayGameServices.AD_GPGS_RC_UNUSED:
      case ADGooglePlayGameServices.AD_GPGS_RC_SHOW_LEADERBOARD:
      case ADGooglePlayGameServices.AD_GPGS_RC_SHOW_ACHIEVEMENTS:
      case ADGooglePlayGameServices.AD_GPGS_RC_WAITING_ROOM:
      case ADGooglePlayGameServices.AD_GPGS_RC_SELECT_PLAYERS:
      case ADGooglePlayGameServices.AD_GPGS_RC_SEE_INVITATIONS:

        if(_googlePlayServices != null)
        {
          _googlePlayServices.onActivityResult(requestCode, resultCode, data);
        }
        break;
    }
  }

  /**
   * getNotification uses this to pick the activity to reopen, so a subclass can return a different
   * class.
   */
  protected Class<?> currentClass()
  {
    return getClass();
  }

  public static ADMainActivity getMainActivity()
  {
    return _mainActivity;
  }

  public ADRootView getADRootView()
  {
    return _rootView;
  }

  /**
   * Creates the GL surface view with the given transparency and adds it to the root view, then
   * adds a 2 by 2 ADView whose four colour arguments are all zero.
   */
  public void createSurfaceView(boolean transparent)
  {
    ADLog.i(this, LOG_TAG, "createSurfaceView");
    _glView = new ADEGLSurfaceView(this, transparent);
    _rootView.addSubview(_glView);
    ADView subView = new ADView(0, 0, 2, 2);
    subView.setBackgroundColour(0, 0, 0, 0);
    _rootView.addSubview(subView);
  }

  /**
   * Only the first call that finds the field null takes effect; later calls are ignored until
   * onDestroy clears it.
   */
  public void setGooglePlayGameServices(ADGooglePlayGameServices gps)
  {
    if(_googlePlayServices == null)
    {
      _googlePlayServices = gps;
    }
  }

  public ADGooglePlayGameServices getGooglePlayGameServices()
  {
    return _googlePlayServices;
  }

  public void initGameCircle()
  {

  }

  public void pauseGameCircle()
  {
    ADLog.i(this, LOG_TAG, "releasing AmazonGamesClient");
  }

  public void onActivityCreated(Activity activity, Bundle savedInstanceState)
  {

  }

  public void onActivityDestroyed(Activity activity)
  {

  }

  public void onActivityPaused(Activity activity)
  {

  }

  public void onActivityResumed(Activity activity)
  {

  }

  public void onActivitySaveInstanceState(Activity activity, Bundle outState)
  {

  }

  public void onActivityStarted(Activity activity)
  {

  }

  public void onActivityStopped(Activity activity)
  {

  }

  public AssetManager getAssets()
  {
    return super.getAssets();
  }

  /**
   * Adds a trailing slash when missing so callers can append a file name. Example: ".../files"
   * becomes ".../files/".
   */
  public String getFilesDirString()
  {
    String dirPath = getFilesDir().getAbsolutePath();
    if(dirPath.endsWith("/") == false)
    {
      dirPath += "/";
    }

    return dirPath;
  }

  /**
   * Reads a whole asset into memory in 512-byte chunks. InputStream.read returns -1 at end of
   * stream, which ends the loop. Returns an empty array for an empty asset and null for any
   * exception, such as a missing asset path.
   */
  public byte[] getAssetBuffer(String assetPath)
  {
    InputStream inStream;
    byte[] buff;

    try
    {
      inStream = getAssets().open(assetPath);

      buff=new byte[512];

      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      int num=inStream.read(buff);
      while(num > 0)
      {
        outStream.write(buff, 0, num);
        num=inStream.read(buff);
      }

      inStream.close();
      return outStream.toByteArray();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Decodes a bitmap from the "img/" folder of the assets, so "a.png" opens "img/a.png". Returns
   * null when opening fails; BitmapFactory.decodeStream also returns null for data it cannot
   * decode.
   */
  public Bitmap getBitmapAsset(String assetName)
  {
    InputStream inStr;
    Bitmap bm;

    try
    {
      // make the app unscaled because we're using physical pixels all the way
      inStr = getAssets().open("img/" + assetName);
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inScaled=false;
      bm = BitmapFactory.decodeStream( inStr);
      inStr.close();
      return bm;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Maps each resource kind to the type name that Resources.getIdentifier expects ("raw" or
   * "drawable").
   */
  protected enum ADMainActivityResourceType
  {
    OO_RESOURCE_RAW("raw"),
    OO_RESOURCE_DRAWABLE("drawable");

    private String _name;
    ADMainActivityResourceType(final String resourceStr)
    {
      _name = resourceStr;
    }

    public String getName()
    {
      return _name;
    }
  }
  /**
   * Resources.getIdentifier returns 0 when there is no resource of that name and type in this
   * package.
   */
  public int getResId(ADMainActivityResourceType type, String name)
  {
    return getResources().getIdentifier(name, type.getName(), getPackageName());
  }

  public Bitmap getDrawableBitmap(String assetName)
  {
    return getDrawableBitmap(assetName, false);
  }

  /**
   * Returns null when getResId finds nothing. With scaled false the bitmap keeps the file's pixel
   * size instead of being scaled to the screen density.
   */
  public Bitmap getDrawableBitmap(String assetName, boolean scaled)
  {
    Bitmap bm;
    Resources resources;
    int resId;
    BitmapFactory.Options factoryOptions;

    resId = getResId(ADMainActivityResourceType.OO_RESOURCE_DRAWABLE, assetName);
    if(resId != 0)
    {
      factoryOptions = new BitmapFactory.Options();
      // the caller decides on scaling; physical pixels are used unless asked otherwise
      factoryOptions.inScaled=scaled;
      resources = getResources();
      bm = BitmapFactory.decodeResource(resources, resId, factoryOptions);
      return bm;
    }

    return null;
  }

  public void recycleBitmap(Bitmap bm)
  {
    // After recycle the bitmap's pixels can no longer be used, so the caller must not draw the
    // bitmap again.
    bm.recycle();
  }

  /**
   * Returns the SoundPool sound ID, or -1 when the asset cannot be opened. openFd only works for
   * assets stored uncompressed in the package. SoundPool.load returns before decoding finishes, so
   * an immediate playSound may fail to get a stream.
   */
  public int loadSound(String soundAssetName)
  {
    if (_soundPool == null)
    {
      // 30 max number of sounds can play at once, 2nd parameter is the audio stream type, 3rd parameter is the 'quality' it expects - can only be 0 for now.
      _soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
    }

    int soundID = -1;
    AssetFileDescriptor asset;
    try {
      asset = getAssets().openFd(soundAssetName);
      // The offset and length pick this asset's bytes out of the package file; 1 is the load
      // priority.
      int loadedID = _soundPool.load(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength(), 1);
      asset.close();
      soundID = loadedID;
    }
    catch (FileNotFoundException e)
    {
      ADLog.i(this, LOG_TAG, "Sound not found " + soundAssetName);
    }
    catch (IOException e)
    {
      ADLog.i(this, LOG_TAG, "Sound not found " +  soundAssetName);
    }

    return soundID;
  }

  public void playSound(int soundID, float volumeLeft, float volumeRight)
  {
    ADLog.i(this, LOG_TAG, " JAVA Audio Playing sound " + soundID);
    ADLog.i(this, LOG_TAG, "JAVA Audio Volume is at " + volumeLeft);

    // A negative ID means loadSound failed. A null pool means no sound was loaded since the last
    // onDestroy.
    if (soundID < 0 || _soundPool == null)
    {
      ADLog.i(this, LOG_TAG, "Sound ID" + soundID + "not valid, or _soundPool==null");
    }
    else
    {
      // Priority 1, loop 0 (play once), rate 1f (normal speed); SoundPool returns stream ID 0 when
      // it cannot start the sound.
      int streamID = _soundPool.play(soundID, volumeLeft, volumeRight, 1, 0, 1f);
      if(streamID == 0)
      {
        ADLog.i(this, LOG_TAG, "Couldn't get stream for sound with id " + soundID);
      }
    }
  }

  public void unloadSound(int soundID)
  {
    ADLog.i(this, LOG_TAG, "Unloading sound");
    // Negative IDs and a missing pool are ignored without error.
    if (soundID < 0 || _soundPool == null)
    {
      //pass
    }
    else
    {
      _soundPool.unload(soundID);
    }
  }

  public void setAdView(ADAdView adView)
  {
    _adView = adView;
    _adViewContainer = adView;
  }

  public void resetAds()
  {
    if (AD_NO_APADS == true)
    {
      // The view changes are posted with runOnUiThread because Android views may only be changed
      // on the UI thread, and these methods may be called from another thread.
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {

          if (_adView != null)
          {
            ADLog.i(this, LOG_TAG, "removing adview from superview");
            _adView.removeFromSuperview();
            _adView = null;
          }
        }
      });
    }
  }

  public void hideAds()
  {
    if (AD_NO_APADS == true)
    {
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {

          if (_adViewContainer != null)
          {
            ADLog.i(this, LOG_TAG, "hiding adview container");
            _adViewContainer.hide();
          }
        }
      });
    }
  }

  public void showAds()
  {
    if (AD_NO_APADS == true)
    {
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {

          if (_adViewContainer != null)
          {
            ADLog.i(this, LOG_TAG, "showing adview container");
            _adViewContainer.show();
          }
        }
      });
    }

  }

  public boolean hasNetworkConnection()
  {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // Counts a network that is still connecting as a connection.
    return networkInfo != null && networkInfo.isConnectedOrConnecting();
  }

  /**
   * Opens the URL in whichever app handles ACTION_VIEW for it; if no app can,
   * ActivityNotFoundException is caught and nothing happens.
   */
  public void openExternalURL(String url)
  {
    try
    {
      ADLog.i(this, LOG_TAG, "opening external URL " + url);
      Intent launchIntent = new Intent(Intent.ACTION_VIEW);
      launchIntent.setData(Uri.parse(url));
      startActivity(launchIntent);
    }
    catch (ActivityNotFoundException e)
    {
      //pass .... browser failed to intercept the intent..
    }
  }

  public void registerGoogleStore(ADGoogleStore googleStore)
  {
    _googleStore = googleStore;
  }

  public void unregisterGoogleStore()
  {
    _googleStore = null;
  }

  public void shareData(String text, String subject)
  {
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    // Text and subject go into one EXTRA_TEXT, joined by a space; for example "Score 10" and
    // "#game" become "Score 10 #game".
    shareIntent.putExtra(Intent.EXTRA_TEXT,  text + " " + subject);
    startActivity(Intent.createChooser(shareIntent, "Share"));
  }

  public void sendMail()
  {
    Intent intent = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type offers the chooser only apps that accept that MIME type; the
    // recipient array holds the single _ootbMail address.
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { _ootbMail });
    try
    {
      startActivity(Intent.createChooser(intent, ""));
    }
    catch (android.content.ActivityNotFoundException ex)
    {
      //pass
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public boolean canOpenApp(String bundleId)
  {
    PackageManager pm = getPackageManager();
    // getLaunchIntentForPackage returns null when the package is not installed or has no launcher
    // activity.
    if(pm.getLaunchIntentForPackage(bundleId) != null)
    {
      return true;
    }

    return false;
  }

  public void openApp(String bundleIdentifier)
  {
    PackageManager pm = getPackageManager();
    Intent appIntent = pm.getLaunchIntentForPackage(bundleIdentifier);
    if(appIntent != null)
    {
      startActivity(appIntent);
    }
    else
    {
      //we can't open the app!
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean keyReturn;
    ADLog.v(this, LOG_TAG, "Key Down = " + keyCode);

    keyReturn = false;
    // Each d-pad or media key and its letter or gamepad aliases call one native handler. Example:
    // KEYCODE_W goes to nativeDPadUpKeyPressed; if that returns false, super.onKeyDown handles the
    // key as usual.
    switch(keyCode)
    {
      // letter keys mirror the d-pad and menu controls
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_W:
      {
        ADLog.v(this, LOG_TAG, "KeyEvent.KEYCODE_DPAD_UP" + keyCode);
        keyReturn = nativeDPadUpKeyPressed();
      }
      break;

      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_U:
      case KeyEvent.KEYCODE_Y:
      {
        ADLog.v(this, LOG_TAG, "Key code means KEYCODE_MENU");
        keyReturn = nativeDPadMenuKeyPressed();
      }
      break;

      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_A:
      {
        ADLog.v(this, LOG_TAG, "KeyEvent.KEYCODE_DPAD_LEFT" + keyCode);
        keyReturn = nativeDPadLeftKeyPressed();
      }
      break;

      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_D:
      {
        ADLog.v(this, LOG_TAG, "KeyEvent.KEYCODE_DPAD_RIGHT" + keyCode);
        keyReturn = nativeDPadRightKeyPressed();
      }
      break;

      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_L:
      {
        ADLog.v(this, LOG_TAG, "Key code means KEYCODE_BACK");
        keyReturn = nativeDPadBackKeyPressed();
      }
      break;

      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_O:
      case KeyEvent.KEYCODE_SPACE:
      case KeyEvent.KEYCODE_BUTTON_L1:
      case KeyEvent.KEYCODE_BUTTON_L2:
      {
        ADLog.v(this, LOG_TAG, "KeyEvent.KEYCODE_DPAD_CENTER" + keyCode);
        keyReturn = nativeDPadFireKeyPressed();
      }
      break;

      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_S:
      case KeyEvent.KEYCODE_X:
      {
        ADLog.v(this, LOG_TAG, "KeyEvent.KEYCODE_DPAD_DOWN" + keyCode);
        keyReturn = nativeDPadDownKeyPressed();
      }
      break;

      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
      case KeyEvent.KEYCODE_MEDIA_PLAY:
      {
        keyReturn = nativeDPadPauseKeyPressed();
      }
      break;

      // the start button is consumed without reaching the native side
      case KeyEvent.KEYCODE_BUTTON_START:
      {
        keyReturn = true;
      }
      break;
    }

    // Any key the native side did not consume, including keys with no case here, falls through to
    // the framework.
    if(keyReturn == false)
    {
      return super.onKeyDown(keyCode, event);
    }

    return keyReturn;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    boolean keyReturn;
    ADLog.v(this, LOG_TAG, "Key Down = " + keyCode);

    keyReturn = false;
    // Only menu, back and the start button have release handling; BUTTON_START is consumed on both
    // press and release.
    switch(keyCode)
    {
      case KeyEvent.KEYCODE_MENU:
      {
        ADLog.v(this, LOG_TAG, "Key code means KEYCODE_MENU");
        keyReturn = nativeMenuKeyReleased();
      }
      break;

      case KeyEvent.KEYCODE_BACK:
      {
        ADLog.v(this, LOG_TAG, "Key code means KEYCODE_BACK");
        keyReturn = nativeBackKeyReleased();
      }
      break;

      case KeyEvent.KEYCODE_BUTTON_START:
      {
        keyReturn = true;
      }
      break;
    }

    if(keyReturn == false)
    {
      return super.onKeyUp(keyCode, event);
    }

    return keyReturn;
  }

  public int getTimeZoneInterval()
  {
    // getRawOffset leaves out daylight saving time. Example: a zone at UTC+5:30 gives 19800000 ms,
    // returned as 19800 seconds.
    return TimeZone.getDefault().getRawOffset()/1000;
  }
  
  /**
   * Copies an image asset into the cache directory as a PNG with a timestamped name and shares it
   * together with the text. If the asset is missing or writing fails, file stays null and only the
   * text is shared.
   */
  public void shareImage(String text, String subject, String imagePath)
  {
    File file = null;
    byte[] buff = getAssetBuffer(imagePath);
    if(buff != null)
    {
      Bitmap b = BitmapFactory.decodeByteArray(buff, 0, buff.length);
      OutputStream fOut = null;

      try
      {
        file = new File(getCacheDir().toString(), "SCREEN" + System.currentTimeMillis() + ".png");

        fOut = new FileOutputStream(file);

        b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.flush();
        fOut.close();
      }
      catch (FileNotFoundException e1)
      {
        e1.printStackTrace();
        file = null;
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
        file = null;
      }
    }

    Intent shareIntent = new Intent(Intent.ACTION_SEND);

    shareIntent.setType("*/*");
    shareIntent.putExtra(Intent.EXTRA_TEXT, text + " " + subject);
    if(file != null)
    {
      // a content URI, granted to the app that takes the share: a file URI may not leave the app
      shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    startActivity(Intent.createChooser(shareIntent, "Share using"));
  }

  public void requestScreenOrientation(int orientation)
  {
    int requestedOrientation;

    // Left and right both allow either landscape side, and portrait and upside down both allow
    // either portrait side. Face up, face down and unknown let the sensor choose any orientation.
    if(ADDeviceOrientationLandscapeRight == orientation || ADDeviceOrientationLandscapeLeft == orientation)
    {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }
    else if(ADDeviceOrientationPortrait == orientation || ADDeviceOrientationPortraitUpsideDown == orientation)
    {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }
    else
    {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    setRequestedOrientation(requestedOrientation);
  }

  public int getScreenOrientation()
  {
    int orientation = ADDeviceOrientationUnknown;
    int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

    // Maps display rotation to the codes above. Example: ROTATION_90 gives
    // ADDeviceOrientationLandscapeLeft (2). ROTATION_0 and any other value give portrait (0).
    switch (rotation)
    {
      case Surface.ROTATION_90:
        orientation = ADDeviceOrientationLandscapeLeft;
        break;

      case Surface.ROTATION_180:
        orientation = ADDeviceOrientationPortraitUpsideDown;
        break;

      case Surface.ROTATION_270:
        orientation = ADDeviceOrientationLandscapeRight;
        break;

      default:
        orientation = ADDeviceOrientationPortrait;
        break;
    }

    return orientation;
  }

  private void createNotificationChannel()
  {
    // Notification channels exist only from Android 8.0 (O). The ID must match the one
    // getNotification uses.
    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel("ChannelID", "Channel Name", NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription("Channel Desc");
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Schedules one notification after the given delay. SystemClock.elapsedRealtime counts time
   * since boot, and the WAKEUP alarm type can wake the device. Example: 60 seconds sets the alarm
   * 60000 ms after now. The PendingIntent uses request code 0 and the same receiver intent on
   * every call, so a new call replaces the previous alarm and FLAG_UPDATE_CURRENT replaces its
   * notification extra.
   */
  public void setNotification(int secondsUntilNotificationTime, String title, String contentText)
  {
    int timeUntilNotificationMills = secondsUntilNotificationTime * 1000;
    Notification notification = getNotification(timeUntilNotificationMills, title, contentText);
    Intent notificationIntent = new Intent(this, OOBroadcastReceiver.class);
    notificationIntent.putExtra(OOBroadcastReceiver.NOTIFICATION_ID, 1);
    notificationIntent.putExtra(OOBroadcastReceiver.NOTIFICATION, notification);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    long futureInMills = SystemClock.elapsedRealtime() + secondsUntilNotificationTime * 1000L;
    final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMills, pendingIntent);
  }

  public Notification getNotification(int secondsUntilNotificationTime, String title, String contentText)
  {
    // The channel ID must match the one created in createNotificationChannel, and setAutoCancel
    // removes the notification when it is tapped.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ChannelID")
            .setSmallIcon(R.drawable.common_google_signin_btn_icon_disabled)
            .setContentTitle(title)
            .setContentText(contentText)
            .setAutoCancel(true);

    // Tapping the notification opens currentClass(). TaskStackBuilder adds the parent activities
    // declared in the manifest, so Back follows that chain.
    Intent notificationIntent = new Intent(this, currentClass());
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    stackBuilder.addParentStack(currentClass());
    stackBuilder.addNextIntent(notificationIntent);
    PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    builder.setContentIntent(pendingIntent);

    return builder.build();
  }

  /**
   * Rebuilds a PendingIntent equal to the one in setNotification (same receiver class and request
   * code 0) so AlarmManager.cancel matches and removes the scheduled alarm. Intent extras do not
   * affect that match. Notifications already shown are not touched.
   */
  public void cancelAllNotifications()
  {
    Notification notification = getNotification(0, "", "");
    Intent notificationIntent = new Intent(this, OOBroadcastReceiver.class);
    notificationIntent.putExtra(OOBroadcastReceiver.NOTIFICATION_ID, 1);
    notificationIntent.putExtra(OOBroadcastReceiver.NOTIFICATION, notification);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
  }

  public boolean isPaused()
  {
    return _isPaused;
  }

  /**
   * Reports false when no Play Games wrapper is registered; otherwise the wrapper's answer is
   * returned.
   */
  private boolean isSignedIn()
  {
    if(_googlePlayServices != null)
    {
      return _googlePlayServices.isSignedIn();
    }
    else
    {
      return false;
    }
  }

  /**
   * These helpers pass calls to the registered wrapper and do nothing when none is set.
   */
  private void signInSilently()
  {
    ADLog.d(ADMainActivity.getMainActivity(), LOG_TAG, "signInSilently()");

    if(_googlePlayServices != null)
    {
      _googlePlayServices.signInSilently();
    }
  }

  private void signOut()
  {
    ADLog.d(this, LOG_TAG, "signOut()");

    if(_googlePlayServices != null)
    {
      _googlePlayServices.signOut();
    }
  }

  private void startSignInIntent()
  {
    if(_googlePlayServices != null)
    {
      _googlePlayServices.startSignInIntent();
    }
  }

  // Callback for when an ad has finished showing
  public interface OnShowAdCompleteListener
  {
    void onShowAdComplete();
  }
}

package com.dalbetro.japppipe;

import android.app.NotificationChannel;
import android.view.WindowManager;

// This class deals with functions used by the main activity that were introduced
// in later Android APIs and thus risk breaking compatibility with older Android
// versions if the code was used directly inline. Keeping them separate here
// avoids breaking the soft compatibility of the main activity class. 

public final class ADMainActivityApiHelper
{
    /**
     * layoutInDisplayCutoutMode exists only from API 28, so callers must check the version first.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int displayCutoutMode)
    {
        lp.layoutInDisplayCutoutMode = displayCutoutMode;
    }

    public static NotificationChannel createNotificationChannel(String ID, CharSequence name, int importance)
    {
        // NotificationChannel exists only from API 26.
        return new NotificationChannel(ID, name, importance);
    }

    public static Object getSystemService(ADMainActivity _this, Class serviceClass)
    {
        // getSystemService(Class) exists only from API 23.
        return _this.getSystemService(serviceClass);
    }
}

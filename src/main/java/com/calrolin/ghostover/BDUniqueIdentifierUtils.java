/*
 * Fetches the Google Play advertising id off the main thread and keeps two flags from the lookups,
 * Play Services availability and the limit-ad-tracking setting. replaceMacroInUrl reads these
 * flags when filling URL macros. getAdvertisingIdentifier runs an AsyncTask whose background step
 * queries AdvertisingIdClient and whose result step calls the callback on the main thread.
 */
package com.calrolin.ghostover;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

class BDUniqueIdentifierUtils {

    private static BDUniqueIdentifierUtils instance;

    /**
     * @see com.google.android.gms.common.GooglePlayServicesNotAvailableException
     */
    private boolean playServicesAvailable = true;

    /**
     * Written by the background task. Both flags keep their previous values when a lookup fails
     * before reading them, and playServicesAvailable, once false, is never set back to true.
     */
    private boolean limitAdTrackingEnabled = false;


    private BDUniqueIdentifierUtils() {}

    static BDUniqueIdentifierUtils getInstance() {
        if (instance == null) {
            instance = new BDUniqueIdentifierUtils();
        }

        return instance;
    }

    /**
     * Retrieve the advertising identifier
     */
    void getAdvertisingIdentifier(Context context, final ADIDGeneratorCallback adidGeneratorCallback) {
        GetAdvertisingID getAdvertisingID = new GetAdvertisingID(adidGeneratorCallback, context);
        getAdvertisingID.execute();
    }

    private class GetAdvertisingID extends AsyncTask<Void, Void, String> {

        private ADIDGeneratorCallback callback;
        private Context context;

        GetAdvertisingID(ADIDGeneratorCallback callback, Context context) {
            this.callback = callback;
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... voids) {
            AdvertisingIdClient.Info adInfo = null;

            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

            } catch (GooglePlayServicesNotAvailableException e) {
                playServicesAvailable = false;

            } catch (Exception e) {
                // Ignore
            }

            // Any failure, including missing Play Services, ends in onError.
            if (adInfo == null) {
                return null;
            }

            // Stored before the check so the %%BDGOISLAT%% macro reports the setting even though
            // no id is passed on.
            limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
            if (limitAdTrackingEnabled) {
                // The user has limited ad tracking: the identifier is not used
                return null;
            }

            try {
                return adInfo.getId();
            } catch (NullPointerException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String adid) {

            // Runs on the main thread. A null result stands alike for a failed lookup, limited
            // tracking and a missing id.
            if (adid != null) {
                if (callback != null) {
                    callback.onADIDReceived(adid);
                }

            } else {
                if (callback != null) {
                    callback.onError();
                }
            }
        }
    }

    public boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }


    interface ADIDGeneratorCallback {
        void onADIDReceived(String adid);
        void onError();
    }

}

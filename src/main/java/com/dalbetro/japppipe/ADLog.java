package com.dalbetro.japppipe;

import android.util.Log;

/*****************************************************************
 * This class abstracts the Log class and provides simple
 * static-only methods to forward log messages to Log. Moreover,
 * it allows fast enabling and disabling of each of the
 * logging levels and reduce boilerplate to insert this kind
 * of logging in the code.
 *
 *****************************************************************/

// NOTE: Use 'Object _source' to pass either 'this' in non static classes
// or class name string (as a substitute for this, like 'ADMainActivity')
// in static classes/methods

public enum ADLog {
    /**
     * An enum with no constants cannot be instantiated and only holds the static helpers.
     */
    ;
    // ENABLING LOGS FROM ADMainActivity
    // if enabled (i.e. set to true) is automatically influenced by AD_DEBUG;
    // so don't modify it directly
    public static final boolean LOG_V = ADMainActivity.AD_DEBUG;
    public static final boolean LOG_D = ADMainActivity.AD_DEBUG;
    public static final boolean LOG_I = ADMainActivity.AD_DEBUG;
    public static final boolean LOG_W = ADMainActivity.AD_DEBUG;
    /**
     * The error level follows Log.isLoggable for the tag "OO", not AD_DEBUG, whatever tag is
     * passed to e().
     */
    public static final boolean LOG_E = Log.isLoggable("OO",Log.ERROR);

    /*****************************************************************
     * start of logging methods
     *****************************************************************/

    // example call inside of code:
    // ADLog.v(this, "asapppipe", "example logging v test")
    public static void v(Object _source, String _tag, String _msg){
        // The source's toString() prefixes the message, and a null source prints as "null".
        if(LOG_V){ Log.v(_tag, _source + " | " + _msg); }
    }
    // example call inside of code:
    // ADLog.d(this, "asapppipe", "example logging test")
    public static void d(Object _source, String _tag, String _msg){
        if(LOG_D){ Log.d(_tag, _source + " | " + _msg); }
    }
    public static void i(Object _source, String _tag, String _msg){
        if(LOG_I){ Log.i(_tag, _source + " | " + _msg); }
    }
    public static void w(Object _source, String _tag, String _msg){
        if(LOG_W){ Log.w(_tag, _source + " | " + _msg); }
    }
    public static void e(Object _source, String _tag, String _msg){
        if(LOG_E){ Log.e(_tag, _source + " | " + _msg); }
    }
}

/*
 * Writes info-level messages to android.util.Log under one fixed tag.
 */
package com.zaldevo.telecoms.shik.AccountSyncAdapter;

public class Log {
    private static String TAG = "com.zaldevo.telecoms.shik";
    public static void i(String message){
        android.util.Log.i(TAG, message);
    }

}

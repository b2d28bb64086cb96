/*
 * Shows a short-lived lock-screen activity that passes a join-meeting message to the app and then
 * finishes. onCreate reads the JSON message from the launch extras, wakes and unlocks the screen,
 * and calls handleAcceptCall. handleAcceptCall either emits the message to the React Native JS
 * layer or restarts MainActivity with it. A receiver registered while the activity is resumed
 * closes the task when connectivity drops. The static currentActiviy points at the live instance
 * from the end of onCreate until onDestroy.
 */
package com.zaldevo.telecoms.shik;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import ect.telecoms.shik.ECTLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class StartMeetingActivity extends AppCompatActivity {
    private  String currentMessage;
    private static final String LOG_TAG = "StartMeetingActivity";
    private boolean startedByReactNative = false;
    /**
     * Static reference to the running instance, set at the end of onCreate and cleared in
     * onDestroy.
     */
    public static StartMeetingActivity currentActiviy = null;

    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            //  network state changed
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();

            // A null active network means there is no connection at all. Either case closes the
            // activity and removes its task.
            if (nInfo == null || !nInfo.isConnected()) {
                // network disconnected
                finishAndRemoveTask();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        // Unregistering in onPause balances the registration in onResume. Unregistering a receiver
        // that is not registered throws IllegalArgumentException, so the pair must stay matched.
        unregisterReceiver(networkStateReceiver);
        super.onPause();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_meeting);

         // The launching intent must carry extras, because getExtras() returns null otherwise. The
         // "joinMeeting" extra must be a JSON string that includes shouldRestartApp.
         currentMessage =  getIntent().getExtras().getString("joinMeeting");
         startedByReactNative =  getIntent().getExtras().getBoolean("startedByReact", false);
        // These flags let the activity appear over the lock screen, switch the display on and keep
        // it on while the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);


        handleAcceptCall();
        currentActiviy = this;

    }
    public void handleAcceptCall() {
        ReactApplication reactApplication =  ((ReactApplication) getApplication());
        ReactContext reactContext = reactApplication.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        try {

            JSONObject jsonObject = new JSONObject(currentMessage);
            // getString throws if the key is missing, and a JSON boolean true is read as "true".
            // parseBoolean accepts only "true", ignoring case, so values such as "yes" or "1"
            // count as false.
            boolean shouldRestartApp = Boolean.parseBoolean(jsonObject.getString("shouldRestartApp"));
            // Before the React context exists JS cannot take the event, so the app restarts with
            // the meeting then too.
            if(shouldRestartApp || reactContext == null){

                this.restartAppWithMeeting(currentMessage);

            } else {
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onJoinmeeting", currentMessage);
            }
            // ACTION_CLOSE_SYSTEM_DIALOGS asks the system to close open system dialogs such as the
            // notification shade.
            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            this.sendBroadcast(closeIntent);


        } catch (JSONException e) {
            // On a parse error neither the restart nor the emit runs, but the activity still
            // finishes below.
            Log.d(LOG_TAG, "handleAcceptCall: error");
        }


        // This runs on every path, so the activity does not stay on screen after handling the
        // message.
        finishAndRemoveTask();
    }
    public void restartAppWithMeeting(String meeting){
        // The check happens before anything is finished, and the result is passed on as the
        // appWasRunning extra.
        boolean appWasRunning = MainApplication.currentMainActivity != null;
        if(appWasRunning) {
            try {
                MainApplication.currentMainActivity.finishAndRemoveTask();
            } catch(Exception e) {
                ECTLogger.v(LOG_TAG,"cannot finish activiy");

            }
            ECTLogger.v(LOG_TAG,"finish current activity");


        }

        // This activity finishes before MainActivity is launched below.
        finishAndRemoveTask();
        Application context = (Application)this.getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("launchedByJoinMeeting", true);
        intent.putExtra("launchedByJoinMeeting",  meeting);
        intent.putExtra("appWasRunning", appWasRunning);

        ECTLogger.v(LOG_TAG,"start new activity");


        // NEW_TASK starts MainActivity outside this task, which is being removed. CLEAR_TOP with
        // SINGLE_TOP delivers the intent to an existing MainActivity through onNewIntent instead
        // of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        this.startActivity(intent);
        ECTLogger.v(LOG_TAG,"done");
        ECTLogger.v(LOG_TAG,"meeting value is " + meeting);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static pointer keeps a destroyed activity from staying reachable.
        currentActiviy = null;
    }
}

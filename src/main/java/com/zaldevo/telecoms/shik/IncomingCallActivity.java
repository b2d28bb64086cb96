/*
 * Shows a full-screen incoming-call screen over the lock screen. It parses the JSON call message
 * from the launching intent, fills in the caller name, caller-type label, heading and a pulsing
 * avatar, and plays the default ringtone. Accepting either emits onCallAccepted to the running
 * React Native JS or restarts the main activity with the message. Declining gets an auth token and
 * sends a reject for the call's room and info. The static currentActiviy lets outside code reach
 * the screen while it is up, and a connectivity receiver registered between onResume and onPause
 * closes the screen when the network drops.
 */
package com.zaldevo.telecoms.shik;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.solbeza.reactnativepushnotification.modules.CircleTransform;
import com.solbeza.reactnativepushnotification.modules.RNPushNotificationHelper;
import com.zaldevo.telecoms.shik.Locale.LocaleUtils;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ect.telecoms.shik.ECTLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallActivity extends AppCompatActivity {
    private static final String LOG_TAG = "IncomingCallActivity";
    private boolean startedByReactNative = false;
    /**
     * Set near the end of onCreate and cleared in onDestroy, so it is null whenever no call screen
     * is alive and callers must check it first.
     */
    public static IncomingCallActivity currentActiviy = null;
    /**
     * Created in onCreate only after the layout and listeners are set up; every method that stops
     * it assumes onCreate got past the callInitiated check.
     */
    private Ringtone ringtone;
    /**
     * Raw JSON from the "incomingCallMessage" extra; it is parsed again wherever needed and handed
     * unchanged to JS or to the restarted main activity.
     */
    private String currentMessage;
    private ImageView avatarIV;
    private ImageView avatarPlaceHolderIV;

    /**
     * Fetches the stored language asynchronously and applies it to the given context. Only exact
     * lowercase es, fr, it, nl or de pick that locale; any other value, including null, falls back
     * to en, and an error leaves the locale untouched.
     */
    void getApplanguage(Context context) {
        ShareTokenManager.init(this);
        ShareTokenManager.getAppLanguage(new ShareTokenManager.TokenReceiver() {
            @Override
            public void success(String token) {
                Log.e(LOG_TAG,String.valueOf(token));
                if (token != null && token.equals("es")) {
                    Log.e(LOG_TAG,"language set");
                    LocaleUtils.initialize(context, "es");
                } else if(token != null && token.equals("fr")){
                    Log.e(LOG_TAG,"language set");
                    LocaleUtils.initialize(context, "fr");
                } else if(token != null && token.equals("it")){
                    Log.e(LOG_TAG,"language set");
                    LocaleUtils.initialize(context, "it");
                }else if(token != null && token.equals("nl")){
                    Log.e(LOG_TAG,"language set");
                    LocaleUtils.initialize(context, "nl");
                }else if(token != null && token.equals("de")){
                    Log.e(LOG_TAG,"language set");
                    LocaleUtils.initialize(context, "de");
                }else {
                    Log.e(LOG_TAG,"language not set");
                    LocaleUtils.initialize(context, "en");
                }
            }

            @Override
            public void error(String err) {
                Log.e(LOG_TAG,err);
            }
        });
    }
    void setApplanguage(String lang) {

    }
    @Override
    public void onResume() {
        super.onResume();
        // register the broadcast receiver
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with the unregister in onPause, so the receiver only acts while this screen is in
        // the foreground; each unregister needs a matching register before it.
        registerReceiver(networkStateReceiver, filter);
    }

    @Override
    public void onPause() {
        // unregister the broadcast receiver
        unregisterReceiver(networkStateReceiver);
        super.onPause();
    }

    /**
     * On a connectivity change with no active network, or one that is not connected, it drops the
     * notification, silences the ringtone and closes the task. No reject is sent to the server on
     * this path.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if(activeNetwork == null || !activeNetwork.isConnected()) {
                // Handle lost internet connection
                clearIncomingCallNotification();
                ringtone.stop();
                finishAndRemoveTask();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initiated call the screen closes before any layout, ringtone or
        // currentActiviy is set; the null check in onDestroy depends on this.
        if (!NativeAppManager.callInitiated) {
            finish();
            return;
        }

        setContentView(R.layout.activity_incoming_call);
        currentMessage = getIntent().getExtras().getString("incomingCallMessage");
        Bundle extras = getIntent().getExtras();
        startedByReactNative = extras.getBoolean("startedByReact", false);

        avatarIV = findViewById(R.id.avatar);
        avatarPlaceHolderIV = findViewById(R.id.avatarPlaceHolder);

        getApplanguage(this);

        String callerType = null;
        String roomId = null;
        String info = null;
        boolean isVideoCall = false;

        // A missing "title" jumps straight to the catch and skips the labels, avatar and
        // animation. A missing "roomId" or "info" leaves them null, so a later decline passes null
        // to sendRejectCall.
        try {

            JSONObject incomingCallMessageJson = new JSONObject(currentMessage);
            TextView incomingCall = findViewById(R.id.incomingCall);
            TextView userName = findViewById(R.id.userName);
            TextView userType = findViewById(R.id.userType);

            userName.setText(incomingCallMessageJson.getString("title"));

            // The first matching rule wins. When "callerType" is present, "cli", "magicalCall" and
            // "externalUserCall" must be too, or JSONException is thrown. parseBoolean is true
            // only for "true" in any case. For example, an external UNKNOWN caller with an empty
            // cli has its name replaced by the unknown string, while one with a cli keeps the name
            // and gets an unknown subtitle.
            if(incomingCallMessageJson.has("callerType")){
                callerType = incomingCallMessageJson.getString("callerType");
                String cli = incomingCallMessageJson.getString("cli");
                boolean magicalCall = Boolean.parseBoolean(incomingCallMessageJson.getString("magicalCall"));
                boolean externalUserCall = Boolean.parseBoolean(incomingCallMessageJson.getString("externalUserCall"));
                if (magicalCall) userType.setText(incomingCallMessageJson.getString("cli"));
                else if(externalUserCall && callerType.equals("INTERNAL")) userType.setText(R.string.privateContact);
                else if(externalUserCall && callerType.equals("UNKNOWN") && cli.length() < 1) userName.setText(R.string.unknown);
                else if(externalUserCall && callerType.equals("UNKNOWN")) userType.setText(R.string.unknown);
                else if(externalUserCall || callerType.equals("EXTERNAL")) userType.setText(R.string.external_number);
                else if(callerType.equals("INTERNAL")) userType.setText(R.string.teammate);
                else userType.setText(R.string.unknown);
            }

            // A message of "Incoming Call" in any case becomes the localized heading. A video
            // GROUP_CALL gets the group video heading. Any other message text is shown as sent,
            // and a missing "message" key uses the localized default.
            String  videoCall = "not_video_call";
            if (incomingCallMessageJson.has("message")) {
                if (incomingCallMessageJson.has("videoCall")) {
                    videoCall = incomingCallMessageJson.getString("videoCall");
                    isVideoCall = Boolean.parseBoolean(videoCall);
                }
                if (incomingCallMessageJson.getString("message").equalsIgnoreCase("Incoming Call")) {
                    Log.e(LOG_TAG, "incoming_call json");
                    incomingCall.setText(R.string.incoming_call);
                } else if (isVideoCall && incomingCallMessageJson.has("callType") &&
                        incomingCallMessageJson.getString("callType").equalsIgnoreCase("GROUP_CALL")) {
                    incomingCall.setText(R.string.incoming_group_video_call);
                } else
                    incomingCall.setText(incomingCallMessageJson.getString("message"));
            } else {
                Log.e(LOG_TAG, "incoming_call text set");
                incomingCall.setText(R.string.incoming_call);
            }

            loadAvatarImage(incomingCallMessageJson);
            startAvatarAnimation();

            // Read last because they are only needed for the decline request.
            roomId = incomingCallMessageJson.getString("roomId");
            info = incomingCallMessageJson.getString("info");
        } catch (JSONException e) {
            Log.d(LOG_TAG, "handleAcceptCall: error");
        }

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | // Turn the screen on if off
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | // Keep the screen on
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | // Show on top of keyguard
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD // Dismiss keyguard if none
        );

        // A null React context means the JS side is not running yet; the accept path fetches the
        // context again at click time.
        ReactApplication reactApplication = ((ReactApplication) getApplication());
        ReactInstanceManager reactInstanceManager = reactApplication.getReactNativeHost().getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();

        FloatingActionButton acceptButton = findViewById(R.id.acceptButton);
        FloatingActionButton declineButton = findViewById(R.id.declineButton);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                handleAcceptCall();
            }
        });

        // roomId and info are assigned more than once, so they are not effectively final; these
        // copies let the anonymous listener capture them.
        String roomIdForReject = roomId;

        String infoForReject = info;

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The notification is cleared and the screen closes at once. The reject is sent
                // later, once the token arrives, and its outcome is not checked here.
                clearIncomingCallNotification();

                TokenManager.getAuthToken(new TokenManager.TokenReceiver() {
                    @Override public void success(String token) {
                        ServerCommunicator sc = new ServerCommunicator(token);
                        sc.sendRejectCall(roomIdForReject, infoForReject);
                    }

                    @Override public void error(String err) {
                        Log.e(LOG_TAG, err);
                    }
                });
                ringtone.stop();
                finishAndRemoveTask();
            }
        });


        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        ringtone.play();

        // Set only after the ringtone exists, so outside callers such as onCallCancel or
        // stopRingtone find a ringtone to stop.
        currentActiviy = this;

        try {
            JSONObject incomingCallMessageJson = new JSONObject(currentMessage);
            // When no restart is needed, the existing JS side is told about the call with
            // appStateAfterCall. If either key is missing, or JS is not up yet (no React
            // context), no event is sent.
            boolean shouldRestartApp = Boolean.parseBoolean(incomingCallMessageJson.getString("shouldRestartApp"));
            String appStateAfterCall = incomingCallMessageJson.getString("appStateAfterCall");

            if (!shouldRestartApp && reactContext != null) {
                Log.d(LOG_TAG, "shouldRestartApp");
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onIncomingCall", appStateAfterCall);
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, "handleAcceptCall: error in sending message");
        }

        // A message with "autoAnswer" true accepts straight away, which stops the ringtone and
        // closes this screen during onCreate. A missing key throws into the catch, so the call
        // keeps ringing.
        try {
            JSONObject incomingCallMessageJson = new JSONObject(currentMessage);
            boolean autoAnswer = Boolean.parseBoolean(incomingCallMessageJson.getString("autoAnswer"));
            Log.d("--AUTOANSWER2",String.valueOf(autoAnswer));
            if(autoAnswer){
                currentActiviy.handleAcceptCall();
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "handleAcceptCall: error in AUTOANSWER2");
        }
    }

    /**
     * Silences the call without closing the screen and resets the awakeFromCall flag.
     */
    public void stopRingtone() {
        ringtone.stop();
        updateSharedPreferences();
    }

    /**
     * The order is: stop the ringtone, clear the notification, route the call, reset the flag,
     * then close. If the message cannot be parsed or lacks "shouldRestartApp", neither an event
     * nor a restart happens, but the screen still closes.
     */
    public void handleAcceptCall() {
        ringtone.stop();

        ReactApplication reactApplication = ((ReactApplication) getApplication());
        ReactInstanceManager reactInstanceManager = reactApplication.getReactNativeHost().getReactInstanceManager();
        // Fetched again here rather than reusing onCreate's value, so a JS context that started
        // while ringing is used.
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();

        clearIncomingCallNotification();

        try {
            JSONObject incomingCallMessageJson = new JSONObject(currentMessage);
            boolean shouldRestartApp = Boolean.parseBoolean(incomingCallMessageJson.getString("shouldRestartApp"));

            // Before the React context exists JS cannot take the event, so the app restarts with
            // the call then too.
            if (shouldRestartApp || reactContext == null) {
                restartAppWithCall(currentMessage);
            } else {
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onCallAccepted", currentMessage);
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, "handleAcceptCall: error");
        }

        updateSharedPreferences();
        finishAndRemoveTask();
    }

    /**
     * The defaults INTERNAL, GENERAL and the literal "null" icon name make a message without these
     * keys land in the initials branch. Initials come from the first two space-separated words:
     * "jane doe" gives "JD", "jane" gives "J", and "jane  doe" gives "J" because the double space
     * yields an empty second word. Transfer calls take the name from "displayTitle" instead of
     * "title".
     */
    private void loadAvatarImage(JSONObject message) {
        Log.d(LOG_TAG, "loadAvatarImage: start");
        TextView shortNameTV = findViewById(R.id.shortName);
        shortNameTV.setVisibility(View.INVISIBLE);

        try {
            String callerType = "INTERNAL";
            String callType = "GENERAL";
            String shortName = "";
            String largeIconName = "null";
            boolean isMagicalCall = false;
            boolean isTransferCall = false;
            boolean isExternalUserCall = false;

            if (message.has("isTransferCall")) {
                isTransferCall = Boolean.parseBoolean(message.getString("isTransferCall"));
            }
            if (message.has("title")) {
                String titleKey = isTransferCall ? "displayTitle" : "title";
                shortName = message.getString(titleKey);
                String[] split = shortName.split(" ");

                if (split.length > 1) {
                    shortName = String.valueOf(split[0].charAt(0)).toUpperCase();

                    if (!split[1].equalsIgnoreCase("")) {
                        shortName += String.valueOf(split[1].charAt(0)).toUpperCase();
                    }
                } else if (shortName.length() > 0) {
                    shortName = String.valueOf(shortName.charAt(0)).toUpperCase();
                }
            }
            if (message.has("largeIconName")) {
                largeIconName = message.getString("largeIconName");
            }
            if (message.has("magicalCall")) {
                isMagicalCall = Boolean.parseBoolean(message.getString("magicalCall"));
            }
            if (message.has("externalUserCall")) {
                isExternalUserCall = Boolean.parseBoolean(message.getString("externalUserCall"));
            }
            if (message.has("callerType")) {
                callerType = message.getString("callerType");
            }
            if (message.has("callType")) {
                callType = message.getString("callType");
            }

            // The first match wins. Magical calls and internal contacts of external users show
            // initials. Unknown external callers show the placeholder.
            if (isMagicalCall) {
                Log.d(LOG_TAG, "loadAvatarImage: magical link");
                avatarPlaceHolderIV.setImageDrawable(null);
                shortNameTV.setVisibility(View.VISIBLE);
                shortNameTV.setText(shortName);
                avatarIV.setVisibility(View.GONE);
            } else if ((isExternalUserCall && callerType.equalsIgnoreCase("INTERNAL"))) {
                avatarPlaceHolderIV.setImageDrawable(null);
                shortNameTV.setVisibility(View.VISIBLE);
                shortNameTV.setText(shortName);
            } else if (isExternalUserCall && callerType.equalsIgnoreCase("UNKNOWN")) {
                avatarPlaceHolderIV.setVisibility(View.VISIBLE);
                shortNameTV.setVisibility(View.INVISIBLE);
            } else if ((callerType.equalsIgnoreCase("INTERNAL") && callType.equalsIgnoreCase("GENERAL") && largeIconName.equalsIgnoreCase("null")) ||
                    (callerType.equalsIgnoreCase("INTERNAL") && largeIconName.equalsIgnoreCase("null") && isTransferCall)) {
                avatarPlaceHolderIV.setImageDrawable(null);
                shortNameTV.setVisibility(View.VISIBLE);
                shortNameTV.setText(shortName);
            } else {
                Log.d(LOG_TAG, "loadAvatarImage: not magical link");
                // Both "largeIconName" and "companyId" are required here; a missing one throws
                // into the catch, which shows the person icon. The image is loaded from the avatar
                // path built from companyId and the icon name, then cropped to a circle.
                String largeIcon = message.getString("largeIconName");
                String mAccountId = message.getString("companyId");
                String host = "http://webphone.example";
                Log.d(LOG_TAG, "loadAvatarImage: load from " + host + "/cwp/avatar/" + mAccountId + "/" + largeIcon);
                Picasso.get()
                        .load(host + "/cwp/avatar/" + mAccountId + "/" + largeIcon)
                        .transform(new CircleTransform())
                        .into(avatarImageTarget);
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, "loadAvatarImage: loaded failed " + e.getLocalizedMessage());
            avatarIV.setImageResource(R.drawable.ic_baseline_person_24px);
            avatarPlaceHolderIV.setVisibility(View.VISIBLE);
            avatarIV.setVisibility(View.GONE);
        }
    }

    /**
     * Kept in a field because Picasso holds a Target only weakly, and a local one could be
     * collected before the load finishes. Success shows the bitmap and hides the placeholder;
     * failure shows the person icon in the placeholder.
     */
    private final Target avatarImageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d(LOG_TAG, "loadAvatarImage: loaded set bitmap");
            avatarIV.setImageBitmap(bitmap);
            avatarPlaceHolderIV.setVisibility(View.GONE);
            avatarIV.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Log.d(LOG_TAG, "loadAvatarImage: loaded failed");
            avatarPlaceHolderIV.setImageResource(R.drawable.ic_baseline_person_24px);
            avatarPlaceHolderIV.setVisibility(View.VISIBLE);
            avatarIV.setVisibility(View.GONE);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Both background rings animate from their current scale to 0.95 over 250 ms, then back,
     * forever. REVERSE mode makes each repeat run the other way, which gives a steady pulse.
     */
    private void startAvatarAnimation() {
        ImageView avatarBgIV = findViewById(R.id.avatarBg1);
        ImageView avatarBgIV2 = findViewById(R.id.avatarBg2);

        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.95f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.95f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(avatarBgIV, pvhX, pvhY);
        objectAnimator.setDuration(250);
        objectAnimator.setInterpolator(new FastOutSlowInInterpolator());
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.start();

        PropertyValuesHolder pvhX2 = PropertyValuesHolder.ofFloat("scaleX", 0.95f);
        PropertyValuesHolder pvhY2 = PropertyValuesHolder.ofFloat("scaleY", 0.95f);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofPropertyValuesHolder(avatarBgIV2, pvhX2, pvhY2);
        objectAnimator2.setDuration(250);
        objectAnimator2.setInterpolator(new FastOutSlowInInterpolator());
        objectAnimator2.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator2.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator2.start();
    }

    /**
     * Uses the push helper's incoming-call ID, so this cancels the notification that matches this
     * call.
     */
    public void clearIncomingCallNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(RNPushNotificationHelper.INCOMING_CALL_ID);
    }

    /**
     * Closes the screen the same way as a network loss: no server request and no
     * shared-preferences update.
     */
    public void onCallCancel() {
        clearIncomingCallNotification();
        ringtone.stop();
        finishAndRemoveTask();
    }

    /**
     * Any main activity is closed, then this screen, then a fresh main activity starts carrying
     * the call message. appWasRunning tells that activity whether the app had been open before.
     */
    public void restartAppWithCall(String jsonCallMessage) {
        boolean appWasRunning = MainApplication.currentMainActivity != null;
        if (appWasRunning) {
            try {
                MainApplication.currentMainActivity.finishAndRemoveTask();
            } catch (Exception e) {
                ECTLogger.v(LOG_TAG, "cannot finish activiy");
            }
            ECTLogger.v(LOG_TAG, "finish current activity");
        }

        finishAndRemoveTask();

        Application mApplication = (Application) getApplicationContext();
        Intent intent = new Intent(mApplication, MainActivity.class);
        intent.putExtra("launchedByIncomingCall", true);
        intent.putExtra("incomingCallMessage", jsonCallMessage);
        intent.putExtra("appWasRunning", appWasRunning);
        ECTLogger.v(LOG_TAG, "start new activity");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        ECTLogger.v(LOG_TAG, "done");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and power keys only silence the ringtone and consume the event, so the screen
        // stays and the system volume is not changed; other keys get default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_POWER:
                ringtone.stop();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed in onCreate, with no call initiated, never made a ringtone.
        if (ringtone != null) ringtone.stop();
        currentActiviy = null;
    }

    /**
     * apply writes in the background and exists from GINGERBREAD onward; older versions fall back
     * to the blocking commit.
     */
    private static void commit(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
    /**
     * Resets the "awakeFromCall" entry in the private "NativeStorage" preferences to "0" after an
     * accept or a manual silence.
     */
    protected void updateSharedPreferences() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("awakeFromCall", "0");
        commit(editor);
    }
}

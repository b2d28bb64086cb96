/*
 * Fetches a bootstrap JSON object and turns it into blocking dialogs on the given activity: first
 * an optional server message, then an optional forced-update prompt. A message that allows use of
 * the app shows OK and then runs the update check. A message that does not shows Retry, which
 * fetches the bootstrap again and repeats the whole check. When there is no message or it cannot
 * be read, the update check runs directly, and each dialog is posted through runOnUiThread so it
 * is built on the activity's UI thread.
 */
package com.zaldevo.telecoms.shik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import ect.telecoms.shik.ECTLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateManager {
    private String LOG_TAG = "ForceUpdateManager";
    /**
     * Supplies the locale, package name and application context, hosts every dialog, and is
     * finished when the user declines the update.
     */
    private Activity activity;

    public ForceUpdateManager(Activity act) {
        this.activity = act;
    }

    public void checkBootstrapAndShowMessages() {
        // A failed load only logs the message, so neither the message dialog nor the update check
        // happens in this round.
        ServerCommunicator server = new ServerCommunicator(null);
        server.loadBootstrapJSON(new ServerCommunicator.JSONResultCallback() {
            @Override
            public void onSuccess(JSONObject jobj) {
                checkBootstrapError(jobj);
            }

            @Override
            public void onError(String msg) {
                ECTLogger.e(LOG_TAG, msg);
            }
        });
    }

    /**
     * Only the first entry of "messages" is shown. If the text or title has no entry for the
     * device language, getString throws and the JSONException is caught. The error is logged, no
     * dialog is shown, and the update check still happens.
     */
    private void checkBootstrapError(final JSONObject obj) {
        try {
            // Without a "messages" key there is nothing to show, so control goes straight to the
            // update check.
            if (!obj.has("messages")) {
                checkBootstrapUpdate(obj);
                return;
            }
            JSONArray messages = obj.getJSONArray("messages");
            if (messages != null) {
                JSONObject msgObj = messages.getJSONObject(0);
                JSONObject textObj = msgObj.getJSONObject("messageText");
                JSONObject titleObj = msgObj.getJSONObject("messageTitle");
                // The device language code, such as "fr", is the key into both the text and title
                // maps; the same key later picks updateText.
                String lang = activity.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
                if (lang == null) {
                    lang = "en";
                }
                final String messageText = textObj.getString(lang);
                final String messageTitle = titleObj.getString(lang);
                // canUseApp is required; if it is missing, a JSONException is thrown and the catch
                // below falls back to the update check.
                boolean canUseApp = msgObj.getBoolean("canUseApp");
                if (canUseApp) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity, R.style.Dialog).setTitle(messageTitle).setCancelable(false).setMessage(messageText).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    checkBootstrapUpdate(obj);
                                }
                            }).show();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Retry restarts from the network fetch rather than re-reading obj, so
                            // only a changed server response lets the user through; while the
                            // server keeps sending canUseApp false, the user stays in this loop.
                            new AlertDialog.Builder(activity, R.style.Dialog).setTitle(messageTitle).setCancelable(false).setMessage(messageText).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    checkBootstrapAndShowMessages();
                                }
                            }).show();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            ECTLogger.e(LOG_TAG, e.toString(), e);
            // Any unreadable part of the message data, such as an empty array, is treated as no
            // message, so a malformed entry does not stop the update check.
            checkBootstrapUpdate(obj);
        }
    }

    private void checkBootstrapUpdate(final JSONObject obj) {
        try {
            // Without a "forceUpdate" key the flow ends with no prompt.
            if (!obj.has("forceUpdate")) {
                return;
            }
            JSONObject update = obj.getJSONObject("forceUpdate");
            if (update != null) {
                final String packageName = activity.getPackageName();
                final Context context = activity.getApplicationContext();

                // The installed versionCode is compared with the server threshold; if the package
                // lookup fails, the second catch logs it and no prompt appears.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);

                String updateText = null;
                String lang = activity.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
                if (lang == null) {
                    lang = "en";
                }
                // updateText is optional for each language; a missing block or language falls back
                // to the bundled update_text string.
                if (update.has("updateText")) {
                    JSONObject textObj = update.getJSONObject("updateText");
                    if (textObj.has(lang)) {
                        updateText = textObj.getString(lang);
                    }
                }
                if (updateText == null) {
                    updateText = context.getString(R.string.update_text);
                }
                final String textString = updateText;

                // The threshold is exclusive: with lessThanVersion "15", versionCode 14 gets the
                // prompt because 15 > 14, while 15 or above gets none.
                String versionString = update.getString("lessThanVersion");
                Integer versionMin = Integer.parseInt(versionString);
                Integer currentVersion = pInfo.versionCode;
                if (versionMin > currentVersion) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity, R.style.Dialog).setTitle(R.string.new_version_available).setCancelable(false).setMessage(textString).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Started from the application context, so a new task is needed
                                    try {
                                        // The market scheme opens an installed store app; when no
                                        // activity handles it, ActivityNotFoundException makes the
                                        // code open the Play Store web URL instead.
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    } catch (ActivityNotFoundException e) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }
                                }
                            }).setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // "No thanks" closes the activity. This dialog is not
                                    // cancelable, so Back does not dismiss it.
                                    activity.finish();
                                }
                            }).show();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            ECTLogger.e(LOG_TAG, e.toString(), e);
        } catch (PackageManager.NameNotFoundException e) {
            ECTLogger.e(LOG_TAG, e.toString(), e);
        }
    }
}

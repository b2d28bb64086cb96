/*
 * Reads values from a keychain module and delivers them to a TokenReceiver. getAuthToken chains
 * two generic-password lookups, joins the two passwords with a colon and returns the Base64 form.
 * getAppLanguage returns a stored language or falls back to the device language. Both need init to
 * have stored a Context first and report an error immediately otherwise. Results arrive through
 * keychain callbacks, so the receiver may be called after the method returns.
 */
package com.zaldevo.telecoms.shik;

import android.content.Context;
import android.util.Base64;

import com.zaldevo.telecoms.shik.keyChain.ShareKeychainModule;
import com.facebook.react.bridge.WritableMap;

import java.util.Locale;

public class ShareTokenManager {


    /**
     * This is static and shared by every caller; init sets it and nothing in this class clears it.
     */
    private static Context mReactContext = null;
    public static String LOG_TAG = "SHARE_TOKEN_MANAGER";


    public static  void init(Context reactContext){
        mReactContext = reactContext;

    }
    public static void getAuthToken(final TokenReceiver tokenReceiver) {
        if (mReactContext == null) {
            tokenReceiver.error("context is null, not initialized");
            return;
        }
        final ShareKeychainModule km = new ShareKeychainModule(mReactContext);

        // The second lookup starts only after the first succeeds, because its result is combined
        // with name. Either failure reports the fixed text "Error" and drops the underlying
        // message.
        km.getGenericPasswordForOptions("proximusLive",new ShareKeychainModule.KeychainCallback() {
            @Override
            public void onSuccess(WritableMap credentials) {
                final String name = credentials.getString("password");

                km.getGenericPasswordForOptions("auth", new ShareKeychainModule.KeychainCallback() {
                    @Override
                    public void onSuccess(WritableMap credentials) {
                        String password = credentials.getString("password");
                        String combined = name +":" +password;
                        // NO_WRAP leaves out the line breaks Base64 would otherwise insert. For
                        // example, name "a" and password "b" give "a:b", which encodes to "YTpi".
                        String encoded = new String(Base64.encode(combined.getBytes(), Base64.NO_WRAP));
                        tokenReceiver.success(encoded);

                    }
                    @Override
                    public void onError(String error) {
                        tokenReceiver.error("Error");
                    }
                });
            }
            @Override
            public void onError(String error) {
                tokenReceiver.error("Error");
            }
        });


    }

    /**
     * A device language of Spanish (ISO code "es") maps to "es", and any other, English, Estonian
     * or Vietnamese among them, to "en".
     */
    private static  String  getDeviceLanguage(){
        String deviceLanguage = Locale.getDefault().getLanguage();
        return  deviceLanguage.equals( "es")?"es":"en";
    }
    public static void getAppLanguage(final TokenReceiver tokenReceiver){
        if (mReactContext == null) {
            tokenReceiver.error("context is null, not initialized");
            return;
        }
        final ShareKeychainModule km = new ShareKeychainModule(mReactContext);

        km.getInternetCredentialsForServer("language", new ShareKeychainModule.KeychainCallback() {
            @Override
            public void onSuccess(WritableMap response) {
                // A stored entry's username field holds the language code; if that key is absent,
                // the device language is used instead.
                if(response.hasKey("username")){
                    String username = response.getString("username");
                    tokenReceiver.success(username);
                } else{
                    tokenReceiver.success(getDeviceLanguage());
                }
            }

            @Override
            public void onError(String error) {
                tokenReceiver.error("Error");
            }
        });
    }




    public static interface TokenReceiver {
        void success(String token);
        void error(String error);
    }
}

package com.zaldevo.telecoms.shik;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.oblador.keychain.KeychainModule;

import ect.telecoms.shik.ECTLogger;

import javax.annotation.Nullable;

/**
 * Holds a single credential string, built once from two keychain entries and then reused for the
 * rest of the process.
 */
public class TokenManager {

    public static String LOG_TAG = "TOKEN_MANAGER";
    /**
     * Set by init; getAuthToken fails with "context is null, not initialized" until init has run.
     */
    private static ReactApplicationContext mReactContext;
    /**
     * Once set, getAuthToken returns this value without reading the keychain again. Nothing in
     * this class clears it.
     */
    public static String token;
    public static void init(ReactApplicationContext _reactContext){
        mReactContext = _reactContext;
    }

    public interface TokenReceiver {
        void success(String token);

        void error(String error);
    }
    /**
     * Two chained keychain reads. The generic password gives the first part and the "auth"
     * internet credential gives the second. They are joined as first:second and Base64-encoded,
     * e.g. "ab:cd" becomes "YWI6Y2Q=".
     */
    public static void getAuthToken( final TokenReceiver tokenReceiver) {
        if(mReactContext == null){
            tokenReceiver.error("context is null, not initialized");
            return;
        }
        // Nothing here serialises concurrent first calls, so each one starts its own lookup and
        // the last to finish sets token.
        if(token != null){
            tokenReceiver.success(token);
        }else {
            KeychainModule km = new KeychainModule(mReactContext);
            km.getGenericPasswordForOptions("proximusLive", new Promise() {
                @Override
                public void resolve(@Nullable Object o) {
                    try {
                        // The cast and getString sit inside the try, so a result of an unexpected
                        // shape reports "tokenReceiver rejected" and is logged. The nested resolve
                        // below has no such guard.
                        WritableNativeMap result = (WritableNativeMap) o;
                        String name = result.getString("password");
                        // Starts only after the first read resolves, because the combined string
                        // needs name.
                        km.getInternetCredentialsForServer("auth", null, new Promise() {
                            @Override
                            public void resolve(@Nullable Object o) {
                                WritableNativeMap result2 = (WritableNativeMap) o;
                                String password = result2.getString("password");
                                String combined = name + ":" + password;
                                // NO_WRAP keeps the output on one line; DEFAULT would insert line
                                // breaks.
                                TokenManager.token = new String(Base64.encode(combined.getBytes(), Base64.NO_WRAP));
                                tokenReceiver.success(TokenManager.token);
                            }

                            // Each reject overload forwards the message argument when there is
                            // one, otherwise the code or the throwable's text. The
                            // throwable-plus-map form reports a fixed text instead.
                            @Override
                            public void reject(String s, String s1) {
                                tokenReceiver.error(s1);
                            }

                            @Override
                            public void reject(String s, Throwable throwable) {
                                tokenReceiver.error(throwable.toString());
                            }

                            @Override
                            public void reject(String s, String s1, Throwable throwable) {
                                tokenReceiver.error(s1);
                            }

                            @Override
                            public void reject(String s) {
                                tokenReceiver.error(s);
                            }

                            @Override
                            public void reject(Throwable throwable) {
                                tokenReceiver.error(throwable.toString());
                            }

                            @Override
                            public void reject(String s, String s1, Throwable throwable, WritableMap writableMap) {
                                tokenReceiver.error(s1);
                            }

                            @Override
                            public void reject(String s, String s1, WritableMap writableMap) {
                                tokenReceiver.error(s1);
                            }

                            @Override
                            public void reject(String s, Throwable throwable, WritableMap writableMap) {
                                tokenReceiver.error(s);
                            }

                            @Override
                            public void reject(String s, WritableMap writableMap) {
                                tokenReceiver.error(s);
                            }

                            @Override
                            public void reject(Throwable throwable, WritableMap writableMap) {
                                tokenReceiver.error("tokenReceiver rejected");
                            }
                        });
                    } catch (Exception e) {
                        tokenReceiver.error("tokenReceiver rejected");
                        ECTLogger.v(LOG_TAG, e.toString());
                    }
                }

                // Same mapping as in the inner Promise, here for failures of the first read.
                @Override
                public void reject(String s, String s1) {
                    tokenReceiver.error(s1);
                }

                @Override
                public void reject(String s, Throwable throwable) {
                    tokenReceiver.error(throwable.toString());
                }

                @Override
                public void reject(String s, String s1, Throwable throwable) {
                    tokenReceiver.error(s1);
                }

                @Override
                public void reject(String s) {
                    tokenReceiver.error(s);
                }

                @Override
                public void reject(Throwable throwable) {
                    tokenReceiver.error(throwable.toString());
                }

                @Override
                public void reject(String s, String s1, Throwable throwable, WritableMap writableMap) {
                    tokenReceiver.error(s1);
                }

                @Override
                public void reject(String s, String s1, WritableMap writableMap) {
                    tokenReceiver.error(s1);
                }

                @Override
                public void reject(String s, Throwable throwable, WritableMap writableMap) {
                    tokenReceiver.error(s);
                }

                @Override
                public void reject(String s, WritableMap writableMap) {
                    tokenReceiver.error(s);
                }

                @Override
                public void reject(Throwable throwable, WritableMap writableMap) {
                    tokenReceiver.error("tokenReceiver rejected");
                }
            });
        }
    }
}

/*
 * Builds and caches an auth token from two keychain entries read through KeychainModule. init must
 * be called first with the React context. getAuthToken then returns the cached static token at
 * once or, if there is none, takes the "password" field of a generic-password entry as the name
 * half and the "password" field of the internet credentials for server "auth" as the second half.
 * It joins them as name:password and Base64-encodes the result. Results and failures reach the
 * caller only through the TokenReceiver callbacks.
 */
package com.zaldevo.telecoms.shik;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.oblador.keychain.KeychainModule;

import ect.telecoms.shik.ECTLogger;

import javax.annotation.Nullable;

public class TokenManager {

    public static String LOG_TAG = "TOKEN_MANAGER";
    /**
     * Set by init; until then getAuthToken reports an error instead of touching the keychain.
     */
    private static ReactApplicationContext mReactContext;
    /**
     * Cache for the encoded value. Once set, getAuthToken returns it without any keychain lookup,
     * and nothing in this class clears it.
     */
    public static String token;
    public static void init(ReactApplicationContext reactContext){
        mReactContext = reactContext;
    }

    public interface TokenReceiver {
        void success(String token);

        void error(String error);
    }
    public static void getAuthToken( final TokenReceiver tokenReceiver) {
        if(mReactContext == null){
            tokenReceiver.error("context is null, not initialized");
            return;
        }
        if(token != null){
            tokenReceiver.success(token);
        }else {
            // Each lookup builds its own KeychainModule from the stored React context.
            KeychainModule km = new KeychainModule(mReactContext);
            km.getGenericPasswordForOptions("proximusLive", new Promise() {
                @Override
                public void resolve(@Nullable Object value) {
                    try {
                        // A null value passes the cast but fails at getString, and a non-map value
                        // fails the cast; both land in the catch below, which reports a fixed
                        // message.
                        WritableNativeMap result = (WritableNativeMap) value;
                        String name = result.getString("password");
                        // Nested inside the first result so that name is still in scope when the
                        // second password arrives; the options argument is null.
                        km.getInternetCredentialsForServer("auth", null, new Promise() {
                            @Override
                            public void resolve(@Nullable Object value) {
                                WritableNativeMap authResult = (WritableNativeMap) value;
                                String password = authResult.getString("password");
                                // For example, name "user" and password "pw" give "user:pw", which
                                // encodes to "dXNlcjpwdw=="; NO_WRAP keeps the Base64 on one line
                                // with no trailing newline.
                                String combined = name + ":" + password;
                                TokenManager.token = new String(Base64.encode(combined.getBytes(), Base64.NO_WRAP));
                                tokenReceiver.success(TokenManager.token);
                            }

                            // Rejections map to error as follows: every overload with a message
                            // passes that message; (code, throwable) and (throwable) pass the
                            // throwable's text; (code, throwable, userInfo) and (code, userInfo)
                            // pass the code; (throwable, userInfo) passes a fixed text.
                            @Override
                            public void reject(String code, String message) {
                                tokenReceiver.error(message);
                            }

                            @Override
                            public void reject(String code, Throwable throwable) {
                                tokenReceiver.error(throwable.toString());
                            }

                            @Override
                            public void reject(String code, String message, Throwable throwable) {
                                tokenReceiver.error(message);
                            }

                            @Override
                            public void reject(String message) {
                                tokenReceiver.error(message);
                            }

                            @Override
                            public void reject(Throwable throwable) {
                                tokenReceiver.error(throwable.toString());
                            }

                            @Override
                            public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
                                tokenReceiver.error(message);
                            }

                            @Override
                            public void reject(String code, String message, WritableMap userInfo) {
                                tokenReceiver.error(message);
                            }

                            @Override
                            public void reject(String code, Throwable throwable, WritableMap userInfo) {
                                tokenReceiver.error(code);
                            }

                            @Override
                            public void reject(String code, WritableMap userInfo) {
                                tokenReceiver.error(code);
                            }

                            @Override
                            public void reject(Throwable throwable, WritableMap userInfo) {
                                tokenReceiver.error("tokenReceiver rejected");
                            }
                        });
                    } catch (Exception e) {
                        tokenReceiver.error("tokenReceiver rejected");
                        ECTLogger.v(LOG_TAG, e.toString());
                    }
                }

                // The first lookup's rejections use the same mapping. Any of them ends the flow
                // before the second lookup starts, and no token is cached.
                @Override
                public void reject(String code, String message) {
                    tokenReceiver.error(message);
                }

                @Override
                public void reject(String code, Throwable throwable) {
                    tokenReceiver.error(throwable.toString());
                }

                @Override
                public void reject(String code, String message, Throwable throwable) {
                    tokenReceiver.error(message);
                }

                @Override
                public void reject(String message) {
                    tokenReceiver.error(message);
                }

                @Override
                public void reject(Throwable throwable) {
                    tokenReceiver.error(throwable.toString());
                }

                @Override
                public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
                    tokenReceiver.error(message);
                }

                @Override
                public void reject(String code, String message, WritableMap userInfo) {
                    tokenReceiver.error(message);
                }

                @Override
                public void reject(String code, Throwable throwable, WritableMap userInfo) {
                    tokenReceiver.error(code);
                }

                @Override
                public void reject(String code, WritableMap userInfo) {
                    tokenReceiver.error(code);
                }

                @Override
                public void reject(Throwable throwable, WritableMap userInfo) {
                    tokenReceiver.error("tokenReceiver rejected");
                }
            });
        }
    }
}

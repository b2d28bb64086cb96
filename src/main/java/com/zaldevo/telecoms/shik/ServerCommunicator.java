/*
 * Wraps the app's REST calls to a push-notification gateway, using OkHttp. Each public method
 * packs its arguments into a JSONObject, or into a multipart form for uploads, and hands it to a
 * private sender. That sender builds the request, adds a Basic Authorization header from the
 * stored token and enqueues it asynchronously. Senders that take a JSONResultCallback report back
 * through onSuccess or onError; postRequest and postPresenceAck only log the outcome. Every call
 * builds its own OkHttpClient and request, so the only shared state is the token set in the
 * constructor, and methods can be called in any order. loadBootstrapJSON is the one request sent
 * without an Authorization header, and acknowledgeIncomingCall authenticates with a token taken
 * from the push message instead.
 */
package com.zaldevo.telecoms.shik;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import ect.telecoms.shik.ECTLogger;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunicator {
    private static final String LOG_TAG = "ServerCommunicator";

    /**
     * These are path segments appended to a gateway base URL. ENDPOINT_SEND_PRESENCE_ACK is used
     * under two bases: the push-notification API in acknowledgeIncomingCall and the presence-ping
     * API in postPresenceAck.
     */
    private static final String ENDPOINT_REJECT_CALL =  "reject";
    private static final String ENDPOINT_SEND_PRESENCE_ACK =  "ack";
    private static final String ENDPOINT_SEND_TEXT_REPLY =  "sendTextMessage";
    private static final String ENDPOINT_SEND_TEXT_REPLY_TOPIC =  "sendTextMessageToThread";
    private static final String ENDPOINT_MARK_AS_READ =  "markNotificationAsRead";
    private static final String ENDPOINT_COUNT_ACTIVITIES =  "countActivities";
    private static final String ENDPOINT_SEND_TEXT_BROADCAST =  "sendTextMessageBroadcast";
    private static final String ENDPOINT_SEND_TEXT_BROADCAST_TOGROUP=  "sendTextMessageToThreadBroadcast";
    /**
     * Both getSearchContactList and getrecentContactList post here; their bodies differ only in
     * whether a keyword is present.
     */
    private static final String ENDPOINT_GET_RECENT_CONTACTLIST= "searchToForward";
    private static final String ENDPOINT_GET_MOBILE_CONTACTLIST= "getMobileContactList";



    /**
     * The token is concatenated after "Basic " in the Authorization header exactly as given, with
     * no encoding in this class. It is only assigned in the constructor.
     */
    private String token;

    public ServerCommunicator(String token) {
        this.token = token;
    }

    /**
     * The bootstrap JSON is fetched with a plain GET that carries no credentials. A 2xx body that
     * parses as a JSON object goes to onSuccess, a non-2xx status sends the raw body text to
     * onError, and read or parse failures send the exception text.
     */
    public void loadBootstrapJSON(JSONResultCallback callback){

        // A fresh client per call means no connection pool or settings are shared between requests
        // from this class.
        OkHttpClient client = new OkHttpClient();
        try {
            Request request = new Request.Builder()
                    .url("https://voip-host.example/cwp/javascripts/public/app-bootstrap-android.json")
                    .build();

            // enqueue returns at once; the callback methods below run later on an OkHttp
            // background thread, not the caller's thread.
            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Transport failures such as no network, a DNS failure or a timeout
                            // arrive here instead of in onResponse.
                            String error = e.getMessage().toString();
                            ECTLogger.e(LOG_TAG, error);
                            callback.onError(error);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                // The body is read in full before the status check so the same
                                // text can be parsed or passed to onError. string() also closes
                                // the body, which releases the connection.
                                String responseBody = response.body().string();
                                // isSuccessful is true only for status codes 200 through 299.
                                if (response.isSuccessful()) {
                                    // Success
                                    ECTLogger.v(LOG_TAG, responseBody);

                                    // Response is OK
                                    JSONObject jsonResponse = new JSONObject(responseBody);

                                    ECTLogger.v(LOG_TAG, jsonResponse.toString());

                                    callback.onSuccess(jsonResponse);

                                } else {
                                    // Fail
                                    ECTLogger.e(LOG_TAG, responseBody);
                                    // On an HTTP error the server's body text itself, not a status
                                    // code, becomes the error string.
                                    callback.onError(responseBody);
                                }
                            } catch (IOException e) {
                                //  Request or response failed
                                ECTLogger.e(LOG_TAG, e.toString(), e);
                                callback.onError(e.toString());
                            } catch (JSONException e){
                                // parsing error
                                ECTLogger.e(LOG_TAG, e.toString(), e);
                                // A 2xx body that is not a JSON object, e.g. a JSON array or an
                                // HTML page, ends up here.
                                callback.onError(e.toString());
                            }
                        }
                    });
        } catch (Exception e) {
            // This catches failures thrown while building or enqueuing the request, before any
            // network work. In that case onError runs synchronously on the caller's thread.
            Log.e(LOG_TAG, e.toString(), e);
            callback.onError(e.toString());
        }
    }

    /**
     * The receiver gets either the parsed JSON object or an error text. For enqueued requests both
     * methods are called from OkHttp's worker thread, so UI work must be posted to the main
     * thread.
     */
    public static interface JSONResultCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    /**
     * Fire-and-forget: the reject goes through postRequest, so the caller learns nothing about the
     * result beyond the log.
     */
    public void sendRejectCall(String roomId, String info) {
        JSONObject paramsJsonObject = new JSONObject();

        try {
            paramsJsonObject.put("roomId", roomId);
            // Putting a null value removes the key rather than writing JSON null, so a null info
            // sends a body with only roomId.
            paramsJsonObject.put("info", info);
        } catch (JSONException e) {
            // put throws only for a null key or a NaN or infinite number. If it did throw, the
            // request below would still be posted with whatever fields were already set.
            e.printStackTrace();
        }

        postRequest(ENDPOINT_REJECT_CALL, paramsJsonObject);
    }

    /**
     * Posts only targetUserId to the mark-as-read endpoint, and the result is only logged.
     */
    public void sendMarkAsRead(String targetUserId) {
        JSONObject paramsJsonObject = new JSONObject();

        try {
            paramsJsonObject.put("targetUserId", targetUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(ENDPOINT_MARK_AS_READ, paramsJsonObject);
    }
    /**
     * This overload uses the same endpoint but also sends the thread id, under the key "spaceId"
     * rather than "threadId".
     */
    public void sendMarkAsRead(String targetUserId, String threadId) {
        JSONObject paramsJsonObject = new JSONObject();

        try {
            paramsJsonObject.put("targetUserId", targetUserId);
            paramsJsonObject.put("spaceId", threadId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(ENDPOINT_MARK_AS_READ, paramsJsonObject);
    }

    /**
     * The int space is sent as "participantId" to the broadcast endpoint, and the server's JSON
     * reply reaches callback.
     */
    public void sendMessageToSpace(int space, String body, Integer uploadId, ServerCommunicator.JSONResultCallback callback) {
        JSONObject paramsJsonObject = new JSONObject();

        try {
            paramsJsonObject.put("participantId", space);
            paramsJsonObject.put("message", body);
            // The null check comes first because comparing a null Integer with 0 unboxes it and
            // would throw NullPointerException. For example, uploadId 42 adds "attachmentId":42,
            // while 0 or null sends only participantId and message.
            if (uploadId != null && uploadId != 0) paramsJsonObject.put("attachmentId", uploadId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequestWithCallBack(ENDPOINT_SEND_TEXT_BROADCAST, paramsJsonObject, callback);

    }

    /**
     * Same shape as sendMessageToSpace, but the message is addressed by threadId and posted to the
     * thread broadcast endpoint.
     */
    public void sendMessageTogroup(int threadId, String body, Integer uploadId, ServerCommunicator.JSONResultCallback callback) {
        JSONObject paramsJsonObject = new JSONObject();

        try {
            paramsJsonObject.put("threadId", threadId);
            paramsJsonObject.put("message", body);
            if (uploadId != null && uploadId != 0) paramsJsonObject.put("attachmentId", uploadId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any JSON object in the reply reaches onSuccess whatever the HTTP status, as described in
        // postRequestWithCallBack.
        postRequestWithCallBack(ENDPOINT_SEND_TEXT_BROADCAST_TOGROUP, paramsJsonObject, callback);

    }


    /**
     * Requests one page of contacts matching filter. start and end are sent unchanged as pageFrom
     * and pageTo, with no range check in this method.
     */
    public void getSearchContactList(String filter, int start, int end, boolean excludeUserContacts, ServerCommunicator.JSONResultCallback callback) {
        JSONObject paramsJsonObject = new JSONObject();

        try {
            paramsJsonObject.put("pageFrom", start);
            paramsJsonObject.put("pageTo", end);
            // A null filter removes the keyword key, which makes the body identical to the one
            // getrecentContactList sends.
            paramsJsonObject.put("keyword", filter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postRequestWithCallBack(ENDPOINT_GET_RECENT_CONTACTLIST, paramsJsonObject,callback);

    }

    /**
     * Uses the same endpoint as getSearchContactList but sends only the paging bounds, with no
     * keyword.
     */
    public void getrecentContactList(int start, int end, boolean excludeUserContacts, ServerCommunicator.JSONResultCallback callback) {
        JSONObject paramsJsonObject = new JSONObject();

        try {
            paramsJsonObject.put("pageFrom", start);
            paramsJsonObject.put("pageTo", end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postRequestWithCallBack(ENDPOINT_GET_RECENT_CONTACTLIST, paramsJsonObject,callback);

    }

    /**
     * Pages through the mobile contact list. excludeUserContacts is sent as a JSON boolean
     * alongside the page bounds.
     */
    public void getMobileContactList(int start, int end, boolean excludeUserContacts, ServerCommunicator.JSONResultCallback callback) {
        JSONObject paramsJsonObject = new JSONObject();

        try {
            paramsJsonObject.put("pageFrom", start);
            paramsJsonObject.put("pageTo", end);
            paramsJsonObject.put("excludeUserContacts", excludeUserContacts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postRequestWithCallBack(ENDPOINT_GET_MOBILE_CONTACTLIST, paramsJsonObject, callback);

    }

    /**
     * The sender's id goes out as "participantId".
     */
    public void sendMessageReply(String body, String senderId,  String activityId) {
        // The reply goes through postRequest, so a failed send is only logged and never reported
        // to the caller.
        JSONObject paramsJsonObject = new JSONObject();

        try {
            paramsJsonObject.put("participantId", senderId);
            paramsJsonObject.put("message", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(ENDPOINT_SEND_TEXT_REPLY, paramsJsonObject);
    }

    /**
     * This thread variant posts the message and threadId to the sendTextMessageToThread endpoint;
     * it is also fire-and-forget.
     */
    public void sendMessageReply(String body, String senderId,  String threadId, String activityId) {
        JSONObject paramsJsonObject = new JSONObject();

        try {
            paramsJsonObject.put("message", body);
            paramsJsonObject.put("threadId", threadId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(ENDPOINT_SEND_TEXT_REPLY_TOPIC, paramsJsonObject);
    }

    /**
     * The callback receives the whole JSON object, so callers read the count field from it
     * themselves.
     */
    public void getBadgeCount(ServerCommunicator.JSONResultCallback callback) {
        getRequest(ENDPOINT_COUNT_ACTIVITIES, callback);

    }

    /**
     * A transport failure (onFailure) is logged and reaches the callback's onError.
     */
    private void getRequest(String endpoint, ServerCommunicator.JSONResultCallback callback) {
        // Unlike the POST helpers, this method parses the body only for 2xx replies. Any other
        // status goes to onError with the raw body, unparsed.
        OkHttpClient client = new OkHttpClient();

        try {
            Request request = new Request.Builder()
                    .url("https://voip-host.example/comet-server/ctrl/restGw/ect/CWP/PushNotificationRestApi/1/" + endpoint)
                    .addHeader("Authorization", "Basic " + token)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .get()
                    .build();

            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            ECTLogger.e(LOG_TAG, e.getMessage().toString());
                            // getLocalizedMessage returns null when the exception has no message,
                            // so onError can receive null here and in the other handlers that use
                            // it.
                            callback.onError(e.getLocalizedMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                String responseBody = response.body().string();
                                if (response.isSuccessful()) {
                                    // Success
                                    ECTLogger.v(LOG_TAG, responseBody);
                                    // The nested try keeps a parse failure on a 2xx reply separate
                                    // from a failure to read the body.
                                    try{
                                        // Response is OK
                                        JSONObject jsonResponse = new JSONObject(responseBody);
                                        callback.onSuccess(jsonResponse);

                                    } catch (JSONException e) {

                                        callback.onError(e.getLocalizedMessage());

                                    }

                                } else {
                                    // Fail
                                    ECTLogger.e(LOG_TAG, responseBody);
                                    // For example, a 404 with an HTML body passes that HTML text
                                    // to onError.
                                    callback.onError(responseBody);
                                }
                            } catch (IOException e) {
                                ECTLogger.e(LOG_TAG, e.toString(), e);
                                callback.onError(e.getLocalizedMessage());

                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString(), e);
            // Reached only for errors raised while building or enqueuing the request; onError then
            // runs on the caller's thread.
            callback.onError(e.getLocalizedMessage());
        }
    }

    /**
     * Uploads sourceFile as the multipart form field "file" with the given fileName and MIME type.
     * The server's JSON reply goes to callback.
     */
    public void uploadImageToServer(File sourceFile, String fileName, String mime, ServerCommunicator.JSONResultCallback callback) {
        OkHttpClient client = new OkHttpClient();
        // MediaType.parse returns null for a malformed type string; the file part is then sent
        // without its own Content-Type.
        MediaType fileType = MediaType.parse(mime);

        try {
            // The file is only read when the request body is written. A missing or unreadable file
            // therefore surfaces later through onFailure, not through this try.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName,
                            RequestBody.create(fileType, sourceFile))
                    .build();
            // No JSON Content-Type is set here. The request's content type comes from the
            // multipart body, which carries the boundary separating the parts.
            Request request = new Request.Builder()
                    .url("https://voip-host.example/comet-server/ctrl/restGw/ect/CWP/PushNotificationRestApi/1/uploadAttachment")
                    .addHeader("Authorization", "Basic " + token)
                    .addHeader("cache-control", "no-cache")
                    .post(requestBody).build();
            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            ECTLogger.e(LOG_TAG, e.getMessage().toString());
                            callback.onError(e.getLocalizedMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                // Both branches only log; the status decides nothing after this
                                // point.
                                String responseBody = response.body().string();
                                if (response.isSuccessful()) {
                                    // Success
                                    ECTLogger.v(LOG_TAG, responseBody);

                                } else {
                                    // Fail
                                    ECTLogger.e(LOG_TAG, responseBody);
                                }
                                // Parsing runs whatever the status, so an error reply whose body
                                // is a JSON object still reaches onSuccess. Callers must inspect
                                // the object rather than rely on onError for HTTP errors.
                                try{
                                    JSONObject jsonResponse = new JSONObject(responseBody);
                                    callback.onSuccess(jsonResponse);

                                } catch (JSONException e) {

                                    callback.onError(e.getLocalizedMessage());

                                }
                            } catch (IOException e) {
                                ECTLogger.e(LOG_TAG, e.toString(), e);
                                // A failure to read the body after the server responded is
                                // reported like a transport failure.
                                callback.onError(e.getLocalizedMessage());

                            }
                        }
                    });
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString(), e);
            callback.onError(e.getLocalizedMessage());

        }

    }


    /**
     * This is the shared POST path for the senders that take a callback. It serializes params to a
     * JSON body, posts it under the gateway base path and, as uploadImageToServer does, parses the
     * reply whatever the status.
     */
    private void postRequestWithCallBack(String endpoint, JSONObject params, ServerCommunicator.JSONResultCallback callback) {
        OkHttpClient client = new OkHttpClient();
        // params.toString() captures the JSON at this moment, so later changes the caller makes to
        // params do not affect the request.
        RequestBody formBody = RequestBody.create(
                MediaType.parse("application/json"), params.toString());
        try {
            Request request = new Request.Builder()
                    .url("https://voip-host.example/comet-server/ctrl/restGw/ect/CWP/PushNotificationRestApi/1/" + endpoint)
                    .addHeader("Authorization", "Basic " + token)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .post(formBody)
                    .build();

            // Each call is independent; issuing two sends in a row gives no guarantee about which
            // one the server sees first.
            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            ECTLogger.e(LOG_TAG, e.getMessage().toString());
                            callback.onError(e.getLocalizedMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                String responseBody = response.body().string();
                                if (response.isSuccessful()) {
                                    // Success
                                    ECTLogger.v(LOG_TAG, responseBody);
                                } else {
                                    // Fail
                                    ECTLogger.e(LOG_TAG, responseBody);

                                }
                                try {
                                    JSONObject jsonResponse = new JSONObject(responseBody);
                                    // For example, a 400 with body {"error":"bad"} parses and goes
                                    // to onSuccess. A 2xx with an empty body fails to parse and
                                    // goes to onError.
                                    callback.onSuccess(jsonResponse);
                                } catch (JSONException e) {
                                    callback.onError(e.getLocalizedMessage());
                                }

                            } catch (IOException e) {
                                ECTLogger.e(LOG_TAG, e.toString(), e);
                                callback.onError(e.getLocalizedMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString(), e);
            // Only errors raised while building or enqueuing the request reach this catch, and the
            // callback then runs synchronously.
            callback.onError(e.getLocalizedMessage());
        }
    }
    /**
     * This fire-and-forget POST serves the reject, mark-as-read and reply senders. Every outcome,
     * including transport and read failures, is only logged and nothing is reported back.
     */
    private void postRequest(String endpoint, JSONObject params) {
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = RequestBody.create(
                MediaType.parse("application/json"), params.toString());
        try {
            Request request = new Request.Builder()
                    .url("https://voip-host.example/comet-server/ctrl/restGw/ect/CWP/PushNotificationRestApi/1/" + endpoint)
                    .addHeader("Authorization", "Basic " + token)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .post(formBody)
                    .build();

            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Nothing is retried; a request lost here is simply dropped.
                            ECTLogger.e(LOG_TAG, e.getMessage().toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                // The body is still read on both branches so its text can be
                                // logged. Reading it also closes the response.
                                String responseBody = response.body().string();
                                if (response.isSuccessful()) {
                                    // Success
                                    ECTLogger.v(LOG_TAG, responseBody);
                                } else {
                                    // Fail
                                    ECTLogger.e(LOG_TAG, responseBody);
                                }
                            } catch (IOException e) {
                                ECTLogger.e(LOG_TAG, e.toString(), e);
                            }
                        }
                    });
        } catch (Exception e) {
            // Build or enqueue errors are logged and swallowed, so the caller cannot tell that the
            // request never left.
            Log.e(LOG_TAG, e.toString(), e);
        }
    }

    /**
     * Sends the call ack from a push message's data map. The request is built inline and
     * authenticates with the token from the message rather than the one passed to the constructor.
     */
    public void acknowledgeIncomingCall(RemoteMessage message) {
            // This local variable shadows the field, so every later use of token, including the
            // Authorization header, refers to the message's value.
            String token = message.getData().get("token");
            String roomId = message.getData().get("roomId");
            String info = message.getData().get("info");

            // Both token and roomId must be non-null and non-empty, or nothing is sent and nothing
            // is logged. For example, token "" with roomId "r1" sends nothing. info may be null,
            // in which case put drops it from the body.
            if( (token != null && roomId != null) && (token.length() > 0 && roomId.length() > 0) ){

                OkHttpClient client = new OkHttpClient();
                JSONObject params = new JSONObject();

                try {
                    params.put("roomId", roomId);
                    params.put("info", info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This request has no surrounding try, so an exception while building it
                // propagates to whoever handles the push message.
                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"), params.toString());
                Request request = new Request.Builder()
                        .url("https://voip-host.example/comet-server/ctrl/restGw/ect/CWP/PushNotificationRestApi/1/" + ENDPOINT_SEND_PRESENCE_ACK)
                        .addHeader("Authorization", "Basic " + token)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("cache-control", "no-cache")
                        .post(body)
                        .build();

                client.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                ECTLogger.w("failure Response", e.getMessage().toString());
                            }
                            @Override
                            public void onResponse(Call call, Response response) {
                                try {
                                    String responseBody = response.body().string();
                                    // Only the status decides which line is logged; the body is
                                    // read but not inspected.
                                    if (response.isSuccessful()) {
                                        ECTLogger.v(LOG_TAG, "ack sent successfull");

                                    } else {
                                        ECTLogger.w(LOG_TAG, "ack sent failed!");
                                    }
                                } catch (IOException e) {
                                    ECTLogger.e(LOG_TAG, e.toString(), e);
                                }
                            }
                        });


            }
    }


    /**
     * Answers a presence ping by posting token, deviceUuid and sequence to the presence-ping API.
     * The token here is a body field, separate from the stored token used for authorization.
     */
    public void  sendPresenceAck(String token, String deviceUuid,int  sequence){
        JSONObject paramsJsonObject = new JSONObject();
        try {
            paramsJsonObject.put("token", token);
            paramsJsonObject.put("deviceUuid", deviceUuid);
            paramsJsonObject.put("sequence", sequence);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // the payload holds the token, so only the non-secret fields are logged
        ECTLogger.v(LOG_TAG,"PING_PUSH acknowledgement | deviceUuid " + deviceUuid + ", sequence " + sequence);
        // The JSON object goes to the ack endpoint on the presence-ping base path, not the
        // push-notification one.
        postPresenceAck(ENDPOINT_SEND_PRESENCE_ACK, paramsJsonObject);
    }


    /**
     * Follows the same fire-and-forget flow as postRequest, but against the presence-ping base
     * path and still authenticated with the stored token.
     */
    private void postPresenceAck(String endpoint, JSONObject params) {
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = RequestBody.create(
                MediaType.parse("application/json"), params.toString());
        try {
            Request request = new Request.Builder()
                    .url("https://voip-host.example/comet-server/ctrl/restGw/ect/CWP/PresenceStatusPingRestApi/1/" + endpoint)
                    .addHeader("Authorization", "Basic " + token)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .post(formBody)
                    .build();

            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A lost ack is logged and not retried.
                            ECTLogger.e(LOG_TAG, e.getMessage().toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                String responseBody = response.body().string();
                                if (response.isSuccessful()) {
                                    // Success
                                    ECTLogger.v(LOG_TAG, responseBody);
                                } else {
                                    // Fail
                                    ECTLogger.e(LOG_TAG, responseBody);
                                }
                            } catch (IOException e) {
                                ECTLogger.e(LOG_TAG, e.toString(), e);
                            }
                        }
                    });
        } catch (Exception e) {
            // Build or enqueue failures are logged only; no caller is told.
            Log.e(LOG_TAG, e.toString(), e);
        }
    }
}

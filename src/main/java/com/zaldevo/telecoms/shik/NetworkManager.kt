/*
 * Wraps each server request so that it first gets an auth token from ShareTokenManager, then
 * builds a new ServerCommunicator with that token and calls the matching endpoint. Results go back
 * through the caller's lambda. Contact queries pass on the raw JSONObject with true, message sends
 * report an APIState, and the image upload pulls the numeric id out of the response. Every
 * failure, whether in the token lookup or in the request, becomes the same negative result, and
 * the error text is dropped.
 */
package com.zaldevo.telecoms.shik

import java.io.File

import org.json.JSONException
import org.json.JSONObject

class NetworkManager {
    /**
     * Passes the contact-list JSON on unchanged with true, or null with false on any failure, so
     * callers must check the flag before reading the object.
     */
    fun getMobileContactList(userToken: String, callBack: (JSONObject?, Boolean) -> Unit) {
        ShareTokenManager.getAuthToken(object : ShareTokenManager.TokenReceiver {
            override fun success(token: String) {
                // A communicator is built per request, so it always carries the token just
                // fetched.
                ServerCommunicator(token).getMobileContactList(
                    0,
                    1000,
                    true,
                    object : ServerCommunicator.JSONResultCallback {
                        override fun onSuccess(obj: JSONObject) {
                            try {
                                callBack(obj, true)
                            } catch (e: JSONException) {
                                callBack(null, false)
                            }
                        }

                        // The server's error text is discarded, so callers only learn that the
                        // call failed.
                        override fun onError(error: String) {
                            callBack(null, false)
                        }
                    })
            }

            // Token lookup failed, so no request is sent and the caller gets the same null and
            // false result as for a server error.
            override fun error(error: String) {
                callBack(null, false)
            }
        })
    }

    /**
     * Works like getMobileContactList, but sends searchString to the search endpoint along with
     * its own fixed arguments.
     */
    fun getSearchContactList(userToken: String, searchString: String, callBack: (JSONObject?, Boolean) -> Unit){
        ShareTokenManager.getAuthToken(object : ShareTokenManager.TokenReceiver {
            override fun success(token: String) {
                ServerCommunicator(token).getSearchContactList(
                    searchString,
                    0,
                    49,
                    true,
                    object : ServerCommunicator.JSONResultCallback{
                        override fun onSuccess(obj: JSONObject) {
                            try{
                                callBack(obj,true)
                            }catch(e: JSONException){
                                callBack(null, false)
                            }
                        }

                        override fun onError(error: String) {
                            callBack(null, false)
                        }
                    }
                )
            }

            override fun error(error: String) {
                callBack(null, false)
            }
        })
    }


    /**
     * Uses the same token-then-request flow for the recent-contacts endpoint; only the fixed
     * arguments differ.
     */
    fun getRecentContactList(userToken: String, callBack: (JSONObject?, Boolean) -> Unit) {
        ShareTokenManager.getAuthToken(object : ShareTokenManager.TokenReceiver {
            override fun success(token: String) {
                ServerCommunicator(token).getrecentContactList(
                    0,
                    4,
                    true,
                    object : ServerCommunicator.JSONResultCallback {
                        override fun onSuccess(obj: JSONObject) {
                            try {
                                callBack(obj, true)
                            } catch (e: JSONException) {
                                callBack(null, false)
                            }
                        }

                        override fun onError(error: String) {
                            callBack(null, false)
                        }
                    }
                )
            }

            override fun error(error: String) {
                callBack(null, false)
            }
        })
    }

    /**
     * Reports only SUCCESS or FAILURE and ignores the response body; a null attachementId is
     * passed to the communicator as it is.
     */
    fun sendMessageToSpace(userToken: String, userId: Int, message: String, attachementId: Int?, call: (APIState) -> Unit) {
        ShareTokenManager.getAuthToken(object : ShareTokenManager.TokenReceiver {
            override fun success(token: String) {
                ServerCommunicator(token).sendMessageToSpace(
                    userId,
                    message,
                    attachementId,
                    object : ServerCommunicator.JSONResultCallback {
                        // Any successful response counts as SUCCESS without its contents being
                        // checked.
                        override fun onSuccess(obj: JSONObject) {
                            try {
                                call(APIState.SUCCESS)
                            } catch (e: JSONException) {
                                call(APIState.FAILURE)
                            }
                        }

                        override fun onError(error: String) {
                            call(APIState.FAILURE)
                        }
                    })
            }

            override fun error(error: String) {
                call(APIState.FAILURE)
            }
        })
    }

    /**
     * Works like sendMessageToSpace, but sends to a thread by threadId through the group endpoint.
     */
    fun sendMessageToGroup(userToken: String, threadId: Int, message: String, attachementId: Int?, call: (APIState) -> Unit) {
        ShareTokenManager.getAuthToken(object : ShareTokenManager.TokenReceiver {
            override fun success(token: String) {
                ServerCommunicator(token).sendMessageTogroup(
                    threadId,
                    message,
                    attachementId,
                    object : ServerCommunicator.JSONResultCallback {
                        override fun onSuccess(obj: JSONObject) {
                            try {
                                call(APIState.SUCCESS)
                            } catch (e: JSONException) {
                                call(APIState.FAILURE)
                            }
                        }

                        override fun onError(error: String) {
                            call(APIState.FAILURE)
                        }
                    })
            }

            override fun error(error: String) {
                call(APIState.FAILURE)
            }
        })
    }

    /**
     * Returns the id the server gives the uploaded file with true, or null with false if the
     * token, the request or the id lookup fails.
     */
    fun uploadImageToServer(
        userToken: String, file: File, fileName: String, mimeType: String, callBack: (Int?, Boolean) -> Unit){
        ShareTokenManager.getAuthToken(object : ShareTokenManager.TokenReceiver {
            override fun success(token: String) {
                ServerCommunicator(token).uploadImageToServer(
                    file,
                    fileName,
                    mimeType,
                    object : ServerCommunicator.JSONResultCallback{
                        override fun onSuccess(obj: JSONObject) {
                            try{
                                // getInt throws JSONException when "id" is missing or not numeric,
                                // for example in a response of {"id":"abc"}, and the catch turns
                                // that into null and false.
                                val uploadId = obj.getInt("id")
                                callBack(uploadId,true)
                            }catch (e: JSONException){
                                callBack(null,false)
                            }
                        }

                        override fun onError(error: String) {
                            callBack(null,false)
                        }

                    }
                )
            }
            // Without a token, no upload is attempted and the caller gets null and false.
            override fun error(error: String) {
                callBack(null,false)
            }

        })
    }

}

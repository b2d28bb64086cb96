/*
 * Wraps NetworkManager calls for contact lists, search, messaging and image upload, and turns the
 * JSON "result" arrays of the contact responses into User lists. The recent list is fetched first,
 * and then the mobile contact list is appended to that same list, so a single callback receives
 * both. parseRecentListResponse orders users before groups and drops one marker name.
 * parseContactListResponse flags the first favourite and the first contact for each leading
 * character as a section header. The messaging and upload methods pass their arguments and
 * callback straight through.
 */
package com.zaldevo.telecoms.shik

import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ShikRepository(val apiService: NetworkManager) {

    /**
     * On success, appends a "CONTACTSSECTION" User and then the parsed contacts to userList, or to
     * a new list when userList is null, and reports true. On failure, userList is passed back
     * untouched with false, so any recent entries still reach the caller. obj is force-unwrapped,
     * so a null body with success set throws, as does a missing "result" key.
     */
    fun getMobileContactList(userToken: String, userList: ArrayList<User>?, callBack: (ArrayList<User>?, Boolean) -> Unit) {
        apiService.getMobileContactList(userToken) { obj: JSONObject?, success: Boolean ->
            if (success) {
                val data = obj!!.getJSONArray("result")
                // The given list is mutated in place, so the caller gets back the same list object
                // it passed in.
                userList?.let {
                    it.add(User(1, "CONTACTSSECTION", "Good", "test", false, 0, favourited = false, isGroup = false, userType = UserType.USER, displayFavIcon = false, sectionDisplayName = ""))
                    it.addAll(parseContactListResponse(data))
                    callBack(it, true)
                } ?: run {
                    val list = arrayListOf<User>()
                    list.add(User(1, "CONTACTSSECTION", "Good", "test", false, 0, favourited = false, isGroup = false, userType = UserType.USER, displayFavIcon = false, sectionDisplayName = ""))
                    list.addAll(parseContactListResponse(data))
                    callBack(list, true)
                }
            } else {
                callBack(userList, false)
            }
        }
    }

    /**
     * Results go through the recent-list parser, so users come before groups and every entry gets
     * the section "RECENT". On failure the callback receives null and false.
     */
    fun getSearchContactList(userToken: String, searchString: String, callBack: (ArrayList<User>?, Boolean) -> Unit) {
        apiService.getSearchContactList(userToken, searchString) { obj: JSONObject?, state: Boolean ->
            if (state) {
                val data = obj!!.getJSONArray("result")
                val contactList = parseRecentListResponse(data)
                callBack(contactList, true)
            } else {
                callBack(null, false)
            }
        }
    }

    /**
     * Both branches chain into getMobileContactList, so callBack fires once, after the second
     * request. Its flag reflects only the mobile request. If the recent request succeeds and the
     * mobile one fails, the caller receives the recent entries with false.
     */
    fun getRecentContactList(userToken: String, callBack: (ArrayList<User>?, Boolean) -> Unit) {
        apiService.getRecentContactList(userToken) { obj: JSONObject?, state: Boolean ->
            if (state) {
                val data = obj!!.getJSONArray("result")
                val userList = parseRecentListResponse(data)
                getMobileContactList(userToken, userList, callBack)
            } else {
                getMobileContactList(userToken, null, callBack)
            }
        }
    }

    fun sendMessageToSpace(
        userToken: String,
        userId: Int,
        message: String,
        attachementId: Int?,
        call: (APIState) -> Unit
    ) {
        apiService.sendMessageToSpace(userToken, userId, message, attachementId, call)
    }

    fun sendMessageToGroup(
        userToken: String,
        groupId: Int,
        message: String,
        attachementId: Int?,
        call: (APIState) -> Unit
    ) {
        apiService.sendMessageToGroup(userToken, groupId, message, attachementId, call)
    }

    fun uploadImageToServer(
        userToken: String,
        file: File,
        fileName: String,
        mimeType: String,
        callBack: (Int?, Boolean) -> Unit
    ) {
        apiService.uploadImageToServer(
            userToken,
            file = file,
            fileName = fileName,
            mimeType = mimeType,
            callBack = callBack
        )
    }

    @Throws(JSONException::class)
    fun parseData(obj: JSONObject) {
        obj.getJSONArray("result")
    }

    @Throws(JSONException::class)
    private fun parseRecentListResponse(data: JSONArray): ArrayList<User> {
        val contactsArray = arrayListOf<User>()
        val usersArray = arrayListOf<User>()
        val groupsArray = arrayListOf<User>()
        for (i in 0 until data.length()) {
            val user = data.getJSONObject(i)
            if (user.getString("element") == "USER") {
                usersArray.add(parseUser(user, true))
            } else {
                groupsArray.add(parseGroup(user, true))
            }
        }
        contactsArray.addAll(usersArray)
        contactsArray.addAll(groupsArray)

        return arrayListOf<User>().apply {
            // Filtering happens after the split, so an entry named "$introduction$" is removed
            // whether it parsed as a user or as a group.
            addAll((contactsArray.filter { it.name != "\$introduction\$" }))
        }
    }

    /**
     * Every entry is parsed as a user, and server order is kept.
     */
    private fun parseContactListResponse(data: JSONArray): ArrayList<User> {
        val contactsArray = arrayListOf<User>()
        for (i in 0 until data.length()) {
            val user = data.getJSONObject(i)
            contactsArray.add(parseUser(user))
        }
        val firstContact = contactsArray.firstOrNull()
        // Only the first entry is checked, so a favourited contact further down never gets
        // displayFavIcon.
        if (firstContact != null && firstContact.favourited) {
            firstContact.displayFavIcon = true
        }
        // Only digits and lowercase a–z are scanned, and names are lowercased before comparing.
        // Names that start with any other character, and empty names, never get a header.
        val alphabets = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray()
        val usersList = contactsArray.filter { !it.favourited }
        // The first non-favourite contact starting with each character gets that character as its section header
        alphabets.forEach { alphabet ->
            val eachArray = usersList.filter { it.name.firstOrNull()?.lowercaseChar() == alphabet }
            // Example: the non-favourites "anna", "Adam" and "bob" give "anna" the header "a" and
            // "bob" the header "b". "Adam" gets none because "anna" comes first.
            if (eachArray.isNotEmpty()) {
                eachArray.first().sectionDisplayName = alphabet.toString()
            }
        }

        return contactsArray
    }


    /**
     * Each missing key falls back to a default: an empty string, false, or id 1. A key that is
     * present but has the wrong type still throws JSONException. "$everyone$" in the name becomes
     * "Everyone". isRecent picks the section "RECENT" or "CONTACTS".
     */
    @Throws(JSONException::class)
    private fun parseGroup(dict: JSONObject, isRecent: Boolean = false): User {
        val type = UserType.PUBLIC_GROUP
        val name = if (dict.has("name")) dict.getString("name").replace("\$everyone\$", "Everyone") else ""
        val element = if (dict.has("element")) dict.getString("element") else ""
        val favourited = if (dict.has("starred")) dict.getBoolean("starred") else false
        val subType = if (dict.has("subType")) dict.getString("subType") else ""
        val id = if (dict.has("id")) dict.getInt("id") else 1
        val section = if (isRecent) "RECENT" else "CONTACTS"
        return User(
            id,
            section,
            name,
            "test",
            false,
            2,
            favourited = favourited,
            isGroup = true,
            userType = type,
            displayFavIcon = false,
            sectionDisplayName = "",
            workspaceType = element,
            subType = subType
        )
    }

    /**
     * Uses the same key defaults and section rule as parseGroup, but keeps the name unchanged and
     * builds a non-group User of type USER.
     */
    @Throws(JSONException::class)
    private fun parseUser(dict: JSONObject, isRecent: Boolean = false): User {
        val type = UserType.USER
        val name = if (dict.has("name")) dict.getString("name") else ""
        val element = if (dict.has("element")) dict.getString("element") else ""
        val favourited = if (dict.has("starred")) dict.getBoolean("starred") else false
        val subType = if (dict.has("subType")) dict.getString("subType") else ""
        val id = if (dict.has("id")) dict.getInt("id") else 1
        val section = if (isRecent) "RECENT" else "CONTACTS"
        return User(
            id,
            section,
            name,
            "test",
            false,
            2,
            favourited = favourited,
            isGroup = false,
            userType = type,
            displayFavIcon = false,
            sectionDisplayName = "",
            workspaceType = element,
            subType = subType
        )
    }

}

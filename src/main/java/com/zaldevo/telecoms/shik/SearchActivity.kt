/*
 * Lets the user search contacts, pick or unpick one, and hand the selected list back to the
 * calling screen. onCreate reads the full list and any earlier selection from the launching
 * intent, fills the adapter and wires the search box so each query goes to searchUsers.
 * searchUsers either restores the full list or merges remote results into the adapter. A tap on a
 * row goes through userClicked, which updates selectedUserList and closes the screen with it as
 * the result; the back and send buttons return the same list under result codes 1 and 2.
 */
package com.zaldevo.telecoms.shik

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldevo.telecoms.shik.adapter.UserListHeaderAdapter
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog

class SearchActivity : AppCompatActivity() {
    private var recycleView: RecyclerView? = null
    /**
     * Full list received from the intent; searchUsers restores it on an empty query and appends
     * its non-recent entries to search results.
     */
    var userList = arrayListOf<User>()
    /**
     * Users chosen so far; replaced by the intent's selection in onCreate and by a filtered copy
     * when a user is unselected.
     */
    private var selectedUserList = arrayListOf<User>()
    private var messageText = ""
    private var attachmentId: Int? = null
    private var userToken = ""
    private var editsearch: SearchView? = null
    /**
     * Kept so the search callbacks can replace the adapter's contents later.
     */
    var customeAdapter: UserListHeaderAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity)

        recycleView = findViewById(R.id.recycleSearchView)
        recycleView!!.layoutManager = LinearLayoutManager(this)
        // Row taps are routed to userClicked.
        val mAdapter =
            UserListHeaderAdapter { user: User ->
                userClicked(user)
            }
        recycleView!!.adapter = mAdapter
        customeAdapter = mAdapter

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            val returnIntent = Intent()
            // Back returns the current selection with result code 1, the same code a row tap uses,
            // while the send button uses 2.
            returnIntent.putExtra("com.zaldevo.telecoms.shik.selected", selectedUserList)
            setResult(1, returnIntent)
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.send_button).setOnClickListener {
            val returnIntent = Intent()
            returnIntent.putExtra("com.zaldevo.telecoms.shik.selected", selectedUserList)
            setResult(2, returnIntent)
            onBackPressed()
        }
        editsearch = findViewById(R.id.searchViewTop)
        if (currentFocus == null) {
            editsearch!!.requestFocus()
        }
        val usersparam = intent.getParcelableArrayListExtra<User>("com.zaldevo.telecoms.shik.list")
        var selected =
            intent.getParcelableArrayListExtra<User>("com.zaldevo.telecoms.shik.selected")
        // The incoming selection must be stored before setScrollableUserList runs, because that
        // method reads selectedUserList to decide whether the send button is enabled.
        if (selected != null) {
            selectedUserList = selected
            setScrollableUserList(selectedUserList)
        }
        usersparam?.let {
            userList = it
            customeAdapter!!.setUserList(usersparam)
        }
        // With no earlier selection, the bottom bar holding the names and the send button stays
        // hidden.
        if (selectedUserList.size < 1) {
            val bottomLayout =
                findViewById<LinearLayout>(R.id.bottomlayout)
            bottomLayout.visibility = View.GONE
        }
        editsearch!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchUsers(query)
                return true
            }

            // Every change to the text starts a new search, and an emptied box restores the full
            // list without any request.
            override fun onQueryTextChange(newText: String): Boolean {
                searchUsers(newText)
                return true
            }
        })
        editsearch!!.requestFocus()
    }

    override fun onStart() {
        super.onStart()
    }


    // Marks search results that are already among the selected users.
    fun mapSearchResult(searchResults: ArrayList<User>): ArrayList<User> {
        // Matching is by id only; the flag is set on the passed objects themselves and the same
        // list is returned.
        for (selectdUser in selectedUserList) {
            for (user in searchResults) {
                if (selectdUser.id == user.id) {
                    user.selected = true
                }
            }
        }
        return searchResults
    }

    private fun sendMessage() {
        sendMessage(messageText, attachmentId, selectedUserList)
    }

    fun sendMessage(
        message: String,
        attachementId: Int?,
        selectedContacts: ArrayList<User>
    ) {
        val progressDialog = indeterminateProgressDialog("Sending Message")
        progressDialog.show()
        val dispatchGroup = DispatchGroup()
        val repository =
            ShikAPIProvider.provideSearchRepository()
        for (user in selectedContacts) {
            // USER contacts go to sendMessageToSpace and every other type to sendMessageToGroup;
            // each contact adds one enter that the leave in its callback balances.
            if (user.userType == UserType.USER) {
                dispatchGroup.enter()
                repository.sendMessageToSpace(userToken, user.id, message, attachementId) { _ ->
                    dispatchGroup.leave()
                }
            } else {
                dispatchGroup.enter()
                repository.sendMessageToGroup(
                    userToken,
                    user.id,
                    message,
                    attachementId
                ) { _ ->
                    dispatchGroup.leave()
                }
            }
        }
        // Close the screen once every message request has completed.
        dispatchGroup.notify {
            runOnUiThread {
                progressDialog.dismiss()
                this.finish()
            }
        }

    }


    private fun searchUsers(contactRequest: String) {
        if (contactRequest.isEmpty()) {
            customeAdapter!!.setUserList(userList)
            return
        }
        val repository =
            ShikAPIProvider.provideSearchRepository()
        // Adapter updates are posted through runOnUiThread, so they run on the UI thread whichever
        // thread the callback uses.
        repository.getSearchContactList(userToken, contactRequest) { result, success ->
            if (success && result != null) {
                if (result.size > 0) {
                    runOnUiThread {
                        val searchRes = mapSearchResult(result)
                        // Results come first, then every entry of the full list whose section is
                        // not "RECENT"; for example, results [A, B] and a full list [R (RECENT),
                        // C] give [A, B, C].
                        val rest = userList.filter {
                            it.section != "RECENT"
                        }
                        val finalList = searchRes + rest
                        customeAdapter!!.filterSearchResult(ArrayList(finalList))
                    }
                } else {
                    runOnUiThread {
                        customeAdapter!!.filterSearchResult(arrayListOf())
                    }
                }
            } else {
                // A failed or null response is shown the same way as an empty result, as an empty
                // list.
                runOnUiThread {
                    customeAdapter!!.filterSearchResult(arrayListOf())
                }
            }
        }
    }

    private fun userClicked(user: User) {
        // At most ten users can be selected.
        if (selectedUserList.size > 9 && !user.selected) {
            // With ten users already selected (size 10 > 9), tapping an unselected user only shows
            // this alert, while tapping a selected one still removes it.
            val alertMsg = resources.getString(R.string.limit_exceed_alert)
            alert("", alertMsg) {
                positiveButton(R.string.ok) {

                }
            }.show()
            return
        }
        // The tap toggles membership: a user flagged selected is removed by id and any other is
        // appended; the user's own flag is not changed here.
        if (user.selected) {
            selectedUserList = ArrayList(selectedUserList.filterNot { it.id == user.id })
        } else {
            selectedUserList.add(user)
        }

        // Each tap ends the screen at once, returning the updated selection with result code 1.
        val output = Intent()
        output.putExtra("com.zaldevo.telecoms.shik.selected", selectedUserList)
        setResult(1, output)
        onBackPressed()
    }

    private fun setScrollableUserList(list: ArrayList<User>) {
        // Joins the names with ", " and leaves no trailing separator; for example, [Ann, Bo] gives
        // "Ann, Bo".
        var listString = ""
        for (i in list.indices) {
            listString = listString + list[i].name
            if (i < list.size - 1) listString = "$listString, "
        }
        findViewById<TextView>(R.id.selected_users_text).text = listString
        val sendButton = findViewById<ImageButton>(R.id.send_button)
        // The button state follows selectedUserList rather than the list argument; in onCreate
        // both are the same list.
        if (selectedUserList.size > 0) {
            sendButton.isEnabled = true
            sendButton.isClickable = true
            sendButton.backgroundTintList = ColorStateList.valueOf(
                ResourcesCompat.getColor(resources
                    , R.color.primary
                    , theme
                )
            )
        } else {
            sendButton.isEnabled = false
            sendButton.isClickable = false
            sendButton.backgroundTintList = ColorStateList.valueOf(
                ResourcesCompat.getColor(resources
                    , R.color.greyColorContact
                    , theme
                )
            )
        }
    }

    /**
     * The toolbar up arrow behaves like the system back and sets no result itself.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}

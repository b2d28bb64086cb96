/*
 * Acts as a share target: it takes shared text, a single image or a single application file from
 * the incoming intent, uploads any attachment, loads recent contacts and sends one message to
 * every chosen recipient before closing. onCreate first obtains an auth token, and only then does
 * processImageRequest pick a layout by intent type and start the contact fetch and upload. The
 * user picks recipients here through userClicked or on SearchActivity via onActivityResult.
 * userToken, attachmentId, intentType, userList and selectedUserList are shared between the
 * callbacks and are written on the UI thread. Sending fans out one request per recipient and
 * closes the task when they finish or when a timer fires.
 */
package com.zaldevo.telecoms.shik

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zaldevo.telecoms.shik.FileUtilities.BitmapUtils
import com.zaldevo.telecoms.shik.FileUtilities.getCompressedImage
import com.zaldevo.telecoms.shik.Locale.LocaleUtils
import com.zaldevo.telecoms.shik.adapter.UserListHeaderAdapter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.Serializable
import java.util.ArrayList
import java.util.UUID

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog

open class ShareActivity : AppCompatActivity() {


    private var alias: String? = null

    /**
     * Stays empty until getAuthToken succeeds in onCreate. Every fetch, upload and send reads it,
     * which is why processImageRequest runs only after it is set.
     */
    var userToken: String = ""

    private  val KEY_ALGORITHM_RSA = "RSA"
    private  val KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore"
    private  val RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding"

    /**
     * Holds the server id returned by a successful upload and is set on the UI thread. It stays
     * null when nothing was uploaded or the upload failed, and the message is then sent without an
     * attachment.
     */
    var attachmentId: Int? = null

    private var recycleView: RecyclerView? = null
    var customeAdapter: UserListHeaderAdapter? = null
    private var lv: ListView? = null
    /**
     * Set by the intent handlers. sendMessage() reads it, and only TEXT appends the shared text
     * from urlTextView to the typed message.
     */
    private var intentType: ShareIntentType? = ShareIntentType.TEXT
    val LOG_TAG = "ShareActivity"

    private var mPopupWindow: PopupWindow? = null

    private var mParentLayout: ConstraintLayout? = null

    private var mIsKeyBoardVisible: Boolean = false

    private var mIsPopupVisible: Boolean = false
    internal var mScrollView: ScrollView? = null
    private var progressDialog: ProgressBar? = null
    private var preferences: SharedPreferences? = null
    /**
     * Last contact list from the server, whose selected flags mirror selectedUserList. The adapter
     * receives copies of this list, not the list itself.
     */
    var userList = arrayListOf<User>()
    /**
     * Chosen recipients matched by id. userClicked stops adding at ten entries, but
     * onActivityResult replaces the whole list with whatever the search screen returns.
     */
    private var selectedUserList= arrayListOf<User>()


    /**
     * Clears every selected flag in the list, then sets the flag on each entry whose id appears in
     * selectedUserList. The list is changed in place and returned as the same object. For example,
     * with contacts of ids 1, 2 and 3 and a selection of id 2, only id 2 ends up flagged.
     */
    private fun mapSearchResult(userList: ArrayList<User>) : ArrayList<User> {
        val resetList = resetUserList(userList)
        for (selectUsr in selectedUserList)  {
            for (usr in resetList)  {
                if (selectUsr.id  == usr.id)  {
                    usr.selected =  true
                }
            }
        }
        return userList
    }

    private fun resetUserList(userList: ArrayList<User>): ArrayList<User> {
        for (usr in userList) {
            usr.selected = false
        }
        return userList
    }

    /**
     * A tap on a contact that is not selected, made while ten are already chosen (count > 9), only
     * shows the limit alert. The two tap branches, the scroll direction and the flag loop all read
     * user.selected before the loop flips it, so that loop must stay last.
     */
    private fun userClicked(user: User) {
        if (selectedUserList.count() > 9 && !user.selected) {
            val message = getString(R.string.limit_exceed_alert)
            alert("", message) {
                positiveButton(R.string.ok
                ) {
                }
            }.show()
        }else {
            // A user who was selected is removed by id, which builds a new list. Otherwise the
            // user is appended to the existing list in place.
            selectedUserList = if (user.selected) {
                selectedUserList.filter { it.id != user.id }.toCollection(ArrayList())
            } else {
                selectedUserList.apply {
                    add(user)
                }
            }

            setScrollableUserList()
            val horizontalScrollView = findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
            if (user.selected) {
                // A removal scrolls the chip text to the start. An addition scrolls to the end,
                // where the new name was appended.
                horizontalScrollView.post { horizontalScrollView.fullScroll(View.FOCUS_LEFT) }
            } else {
                horizontalScrollView.post { horizontalScrollView.fullScroll(View.FOCUS_RIGHT) }
            }

            // Flips the flag on every contact with the same id. When user is the same object as an
            // entry in userList, this is also what changes user.selected.
            for (i in userList.indices) {
                if (user.id == userList[i].id) {
                    userList[i].selected = !userList[i].selected
                }
            }


            customeAdapter!!.setUserList(userList)
        }

    }

    /**
     * Joins the selected names with ", " and swaps the literal "Everyone" for the localized
     * string. For example, [Ann, Everyone] gives "Ann, " followed by everyone_text. When the list
     * is empty, the text is set to "", the bottom bar is hidden and the send button is disabled
     * and tinted grey.
     */
    private fun setScrollableUserList() {
        var username: String? = ""
        if (selectedUserList.isNotEmpty()) {
            for (i in 0..(selectedUserList.count() - 1)) {
                var text = selectedUserList[i].name
                if (text == "Everyone") {
                    text = getString(R.string.everyone_text)
                }
                username += text
                if (i < selectedUserList.count() - 1) {
                    username += ", "
                }
            }
        }

        val textView = findViewById<TextView>(R.id.selected_users_text)

        textView.text = username


        val sendButton = findViewById<ImageButton>(R.id.send_button)
        val bottomLayout = findViewById<LinearLayout>(R.id.bottomlayout)
        if (selectedUserList.count() > 0) {
            bottomLayout.visibility = View.VISIBLE
            sendButton.isEnabled = true
            sendButton.isClickable = true
            val color =
                ResourcesCompat.getColor(resources, R.color.primary, theme)

            sendButton.backgroundTintList = ColorStateList.valueOf(color)
        } else {
            bottomLayout.visibility = View.GONE
            sendButton.isEnabled = false
            sendButton.isClickable = false
            val color =
                ResourcesCompat.getColor(resources, R.color.greyColorContact, theme)

            sendButton.backgroundTintList = ColorStateList.valueOf(color)
        }
    }

    /**
     * For a text share, the typed text is joined to the shared text with two spaces and a newline,
     * so "hi" with shared "abc" becomes "hi  \nabc". If nothing was typed, the shared text is sent
     * alone. Image and file shares send only the typed text.
     */
    private fun sendMessage() {
        val editText = findViewById<EditText>(R.id.text_view)
        var message = editText.text.toString()
        if (intentType == ShareIntentType.TEXT) {
            val urlTextView = findViewById<TextView>(R.id.urlTextView)
            if (editText.text.isNotEmpty()) {
                message = message + "  " + '\n' + urlTextView.text
            }else {
                message=urlTextView.text.toString()
            }
        }
        sendMessage(message , attachmentId , selectedUserList)
    }

    /**
     * Shows a non-cancelable dialog, then sends one request per recipient. Users go to
     * sendMessageToSpace and every other user type goes to sendMessageToGroup, both keyed by
     * user.id. Each request enters the group before it starts and leaves it in its completion
     * callback.
     */
    fun sendMessage(message: String , attachementId: Int? , selectedContacts: ArrayList<User>) {
        val progressDialog = indeterminateProgressDialog("Sharing")
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()
        val group = DispatchGroup()
        val searchRepository = ShikAPIProvider.provideSearchRepository()
        for (user in selectedContacts){
            if (user.userType == UserType.USER){
                group.enter()
                searchRepository.sendMessageToSpace(userToken = userToken, userId = user.id, message = message , attachementId = attachementId){
                    group.leave()
                }
            }else{
                group.enter()
                searchRepository.sendMessageToGroup(userToken = userToken , groupId = user.id , message = message , attachementId = attachementId ){
                    group.leave()
                }
            }
        }
        // Once the group is notified, the dialog is dismissed and the task is removed on the UI
        // thread.
        group.notify {
            runOnUiThread {
                progressDialog.dismiss()
                finishAndRemoveTask()
            }
        }
        // This closes the screen the same way as the notify block, on a fixed delay of its own,
        // whether or not all requests have answered.
        Run.after(7000){
            runOnUiThread {
                progressDialog.dismiss()
                finishAndRemoveTask()
            }

        }


    }

   /**
    * Shown when no auth token can be obtained. Pressing OK removes the task, so the share ends
    * without ever loading a layout.
    */
   private fun ShowLoginAlert() {
       val dialog =  alert(R.string.no_account_alert, R.string.no_account ) {
           positiveButton(R.string.ok,
           ) {
               finishAndRemoveTask()
           }
        }
       dialog.show()
    }





    /**
     * Asks ShareTokenManager for the app language and passes whatever arrives to setApplanguage. A
     * failure is only logged, which leaves the locale unchanged.
     */
    internal fun getApplanguage() {
        ShareTokenManager.getAppLanguage(object : ShareTokenManager.TokenReceiver {
            override fun success(token: String?) {
                Log.e(LOG_TAG, token.toString())
                setApplanguage(token)

            }

            override fun error(error: String) {
                Log.e(LOG_TAG, error)
            }
        })
    }

    /**
     * Only es, fr, it, nl and de are passed through. Null or any other code, "EN" included since
     * the comparison is exact, falls back to "en".
     */
    internal fun setApplanguage(language: String?) {
        if(language != null && language=="es") {
            LocaleUtils.initialize(this, "es")
        } else if(language != null && language=="fr") {
            LocaleUtils.initialize(this, "fr")
        } else if(language != null && language=="it") {
            LocaleUtils.initialize(this, "it")
        } else if(language != null && language=="nl") {
            LocaleUtils.initialize(this, "nl")
        } else if(language != null && language=="de") {
            LocaleUtils.initialize(this, "de")
        } else {
            LocaleUtils.initialize(this, "en")
        }
    }

    private fun processImageRequest(){
        if (intent?.action == Intent.ACTION_SEND) {
            if ("text/plain" == intent.type) {
                handleSendText(intent) // Handle text being sent
            } else if (intent.type?.startsWith("image/") == true) {
                setContentView(R.layout.activity_main)
                intentType = ShareIntentType.IMAGE
                handleSendImageFromDownload(intent) // Handle single image being sent
            } else if (intent.type?.startsWith("application/") == true) {
                setContentView(R.layout.file_activity)
                intentType = ShareIntentType.FILE
                handleFiles(intent) // Handle single file being sent
            }
        } else if (intent?.action == Intent.ACTION_SEND_MULTIPLE
            && intent.type?.startsWith("image/") == true
        ) {
            // Sharing multiple images is not handled
        }
        // The lookup depends on a layout having been set above, so when no layout was set the view
        // is missing and the screen closes.
        recycleView = findViewById(R.id.recycleView)
        // Nothing that this screen shows was shared (several images, or a text share with neither
        // text nor file): it closes.
        if (recycleView == null) {
            finishAndRemoveTask()
            return
        }
        // set the adaptor
        customeAdapter = UserListHeaderAdapter { user: User ->
            userClicked(user)
        }
        // Taps in the list go to userClicked, which updates the selection, the chip text and the
        // adapter together.
        recycleView!!.adapter = customeAdapter

        //========================  Dismiss App ===========================================
        findViewById<ImageButton>(R.id.dismissApp).setOnClickListener{
            finishAndRemoveTask()
        }
        //==================================================================================
        //========================  Send Button ===========================================
        val sendButton = findViewById<ImageButton>(R.id.send_button)
        sendButton.setOnClickListener{
            sendMessage()
        }
        // The button stays disabled until setScrollableUserList sees at least one recipient.
        sendButton.isEnabled = false
        sendButton.isClickable = false
        //==================================================================================
        //========================  Search Button ===========================================

        findViewById<Button>(R.id.buttonOpenNewActivity).setOnClickListener {
            // Hands the search screen the current contacts (selected flags refreshed first), the
            // current selection and the token, under the keys that onActivityResult reads back.
            // The extras are left out when a list is empty.
            val intent = Intent(this, SearchActivity::class.java)
            if (userList.size>0) {
                intent.putExtra("com.zaldevo.telecoms.shik.list", mapSearchResult(userList) as Serializable)
            }
            if (selectedUserList.size>0) {
                intent.putExtra("com.zaldevo.telecoms.shik.selected", selectedUserList as Serializable)
            }
            intent.putExtra("com.zaldevo.telecoms.shik.token" , userToken)
            startActivityForResult(intent, 1)
        }
        //==================================================================================
        recycleView!!.layoutManager = LinearLayoutManager(this)
        recycleView!!.setOnClickListener{
            Log.e(LOG_TAG, "click")
        }
        val bottomLayout = findViewById<LinearLayout>(R.id.bottomlayout)
        // Hidden until a recipient is chosen, matching the state setScrollableUserList would
        // produce for an empty selection.
        bottomLayout.visibility = View.GONE
        if (currentFocus != null) {
            findViewById<EditText>(R.id.text_view).clearFocus()
        }
        setText()
    }

    /**
     * Fills the title, hint and search label from string resources on the layout that was just
     * set.
     */
    private fun setText() {
        findViewById<TextView>(R.id.appName).setText(R.string.title_activity_share)
        findViewById<EditText>(R.id.text_view).setHint(R.string.text_view_hint)
        findViewById<Button>(R.id.buttonOpenNewActivity).setText(R.string.search_button_text)
    }

    /**
     * The language request is made first, before any layout exists. The auth token must arrive
     * before processImageRequest, because every request that path starts uses userToken.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getApplanguage()
        ShareTokenManager.init(this)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        ShareTokenManager.getAuthToken(object : ShareTokenManager.TokenReceiver {
            override fun success(token: String) {
                userToken = token
                processImageRequest()
                // The safe call is needed because, when no layout was set, processImageRequest
                // finishes without one and this view does not exist.
                val selectedUsersText = findViewById<TextView>(R.id.selected_users_text)
                selectedUsersText?.isSelected = true
            }

            override fun error(error: String) {
                Log.e(LOG_TAG, error)
                ShowLoginAlert()
            }
        })
    }

    // If you touch anywhere  we will automatically hide the keyboard
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Any touch other than a scroll, made while a view holds focus, hides the soft keyboard.
        // The event is always passed on to super, so touches still reach their views.
        if (currentFocus != null) {
            if (event!!.action != MotionEvent.ACTION_SCROLL) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
            }
        }
        return super.dispatchTouchEvent(event)
    }


    /**
     * Text in EXTRA_TEXT shows the URL layout and loads contacts. If a Uri stream is also present,
     * the file layout replaces it and the share is handled as a file. If neither extra is present,
     * no layout is set and processImageRequest closes the screen.
     */
    private fun handleSendText(intent: Intent) {
        intent.getStringExtra(
            Intent.EXTRA_TEXT)?.let {
            setContentView(R.layout.url_activity)
            intentType = ShareIntentType.TEXT
            // Update UI to reflect text being shared
            val urlTextView = findViewById<TextView>(R.id.urlTextView)
            urlTextView.text = it
            getRecentContactListWithLoader()
        }
        (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let {
            setContentView(R.layout.file_activity)
            intentType = ShareIntentType.FILE
            handleFiles(intent)
        }

    }

    /**
     * Returns everything after the last '/'. "/a/b/c.pdf" gives "c.pdf", and a name with no slash
     * is returned whole, because -1 + 1 is 0.
     */
    fun getName(filename: String): String {
        return filename.substring(filename.lastIndexOf('/')+1)
    }

    /**
     * Returns everything after the last '.', so "c.pdf" gives "pdf". "README" has no dot and is
     * returned whole, and "dir.v2/file" gives "v2/file".
     */
    fun getExtension(filename: String): String {
        return filename.substring(filename.lastIndexOf('.')+1)
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * The separator suffix keeps "/data/app2" from matching base "/data/app". If canonicalization
     * throws, the path is treated as inside, and callers then skip the file.
     */
    private fun isInAppDataDir(path: String?): Boolean {
        if (path == null) return false
        return try {
            val base = File(applicationInfo.dataDir).canonicalPath
            val target = File(path).canonicalPath
            target == base || target.startsWith(base + File.separator)
        } catch (e: IOException) {
            true
        }
    }



    /**
     * Decodes a compressed bitmap of the file, then reads the EXIF orientation, from a stream
     * above API 23 and from the path otherwise. Only the 90, 180 and 270 degree tags rotate the
     * bitmap. Any other tag, flips included, returns the bitmap unchanged.
     */
    fun rotateImageIfRequired(selectedImage: String): Bitmap {
        val img: Bitmap = BitmapUtils.getCompressedImage(selectedImage, ImageView.ScaleType.FIT_CENTER)
        // Now you have the bitmap you can do the rotation which you want.
        val ei: ExifInterface
        val inputStream = contentResolver.openInputStream(Uri.fromFile(File(selectedImage)))
        ei = if (Build.VERSION.SDK_INT > 23 && inputStream != null) {
            ExifInterface(inputStream)
        } else {
            ExifInterface(selectedImage)
        }
        inputStream?.close()
        val orientation: Int =
            ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img, 90F)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180F)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270F)
            else -> img
        }
    }

    /**
     * Builds a new filtered bitmap through a rotation matrix. A 400x300 source turned 90 degrees
     * comes out 300x400.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to a file with a random UUID name in the app-private
     * "Images" directory. The returned Uri is only the absolute path with no scheme, so callers
     * rebuild the File from toString(). The same path is returned even when writing failed.
     */
    fun bitmapToFile(bitmap:Bitmap): Uri {
        //create a file to write bitmap data
        var file: File? = null
        val wrapper = ContextWrapper(applicationContext)
        file = wrapper.getDir("Images" , Context.MODE_PRIVATE )
        file = File(file,"${UUID.randomUUID()}.jpg")
        return try {
            val stream: OutputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            stream.flush()
            stream.close()
            Uri.parse(file.getAbsolutePath())
        } catch (e: IOException) { // Catch the exception
            e.printStackTrace()
            Uri.parse(file.getAbsolutePath())
        }
    }

    /**
     * Maps the built "application/<ext>" string to an icon, with unknown as the default. The pdf,
     * txt and docx checks compare exactly, and the rest lower-case first. mimeType must be
     * non-null once it is past the pdf check.
     */
    private fun setFileImage(mimeType: String?) {
        val fileImage = findViewById<ImageView>(R.id.fileIcon)

        if(mimeType.equals("application/pdf")) {
            fileImage.setImageResource(R.drawable.pdf)
        }
        else if(mimeType!!.toLowerCase().equals("application/ppt")) {
            fileImage.setImageResource(R.drawable.ppt)
        }
        else if(mimeType.toLowerCase().equals("application/csv")) {
            fileImage.setImageResource(R.drawable.csv)
        }
        else if(mimeType.toLowerCase().equals("application/text") || mimeType.equals("application/txt")) {
            fileImage.setImageResource(R.drawable.text)
        }
        else if(mimeType.toLowerCase().equals("application/word")) {
            fileImage.setImageResource(R.drawable.word)
        }
        else if(mimeType.toLowerCase().equals("application/doc")) {
            fileImage.setImageResource(R.drawable.word)
        }
        else if(mimeType.equals("application/docx")) {
            fileImage.setImageResource(R.drawable.word)
        }
        else if(mimeType.toLowerCase().equals("application/xls")) {
            fileImage.setImageResource(R.drawable.xls)
        }
        else if(mimeType.toLowerCase().equals("application/xlsx")) {
            fileImage.setImageResource(R.drawable.xls)
        }
        else if(mimeType.toLowerCase().equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            fileImage.setImageResource(R.drawable.xls)
        }
        else if(mimeType.toLowerCase().equals("application/zip")) {
            fileImage.setImageResource(R.drawable.zip)
        }
        else {
            fileImage.setImageResource(R.drawable.unknown)
        }

    }

    /**
     * The extension is taken from the URL text itself. MimeTypeMap yields an empty string when
     * there is none, for example with most content Uris.
     */
    fun getExtensionFromUrl(url:String):String{
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        return extension
    }

    /**
     * Starts the contact fetch with its own loader, then resolves the shared Uri to a file path. A
     * null path, or one inside the app's data directory, stops here with no upload and no
     * attachment. Otherwise the file is uploaded under its displayed name, with the spaces
     * removed.
     */
    private fun handleFiles(intent: Intent) {
        getRecentContactListWithLoader()
        (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let {

            val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri

            // Update UI to reflect text being share
            val realPath = FilePickUtils.getDocumentsImagepath(this, uri)
            if (realPath == null || isInAppDataDir(realPath)) {
                return@let
            }
            val urlTextView = findViewById<TextView>(R.id.fileTextView)

            var mimetype = getExtensionFromUrl(uri.toString())

            // For example, a Uri ending "report.pdf" gives "application/pdf". A content Uri with
            // no extension falls back to the real path, so "/x/notes.txt" gives "application/txt".
            mimetype = "application/${if (mimetype.count() < 1) getExtension(realPath) else mimetype }"
            setFileImage(mimetype)
            var fileName = getName(realPath)
            fileName = fileName.replace(" " , "")
            urlTextView.text = fileName

            val searchRepository = ShikAPIProvider.provideSearchRepository()
            val file: File = File(realPath)

            // As for a picture, the screen waits behind this dialog until the upload has answered,
            // so that a message sent carries the attachment.
            val alert = indeterminateProgressDialog(R.string.upload_Image)
            alert.setCancelable(false)
            alert.setCanceledOnTouchOutside(false)
            alert.show()
            // The attachment id is stored only on success. The dialog is dismissed in both cases,
            // so a failed upload still lets the user send plain text.
            searchRepository.uploadImageToServer(userToken, file , fileName , mimetype) { newResponse, success ->
                if (success && newResponse != null) {
                    Log.e(LOG_TAG, "success")
                    runOnUiThread {
                        attachmentId = newResponse
                    }
                }else {
                    Log.e(LOG_TAG, "failure")
                }

                runOnUiThread {
                    alert.dismiss()
                    if (currentFocus != null) {
                        findViewById<EditText>(R.id.text_view).clearFocus()
                    }
                }
            }
        }
    }



    /**
     * Loads contacts without a loader of its own, because the upload dialog already blocks the
     * screen, and previews the Uri as a thumbnail. The file is then resolved, EXIF-rotated and
     * re-encoded into app-private storage, and that copy is uploaded under the original file's
     * name.
     */
    private fun handleSendImageFromDownload(intent: Intent) {
        getRecentContactList()
        (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let {

            val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri


            val mThumbnailImage = findViewById<ImageView>(R.id.thumbnail)
            mThumbnailImage.setImageURI(uri)


            val alert = indeterminateProgressDialog(R.string.upload_Image)
            alert.setCancelable(false)
            alert.setCanceledOnTouchOutside(false)
            alert.show()

            // For "media" Uris, path resolution, decoding and re-encoding run in doAsync, and the
            // UI work is posted back with runOnUiThread. Every other authority does the same steps
            // on the calling thread.
            if (uri.authority == "media") {
                doAsync {
                    // Background work here
                    val realPath = FilePickUtils.getDocumentsImagepath(this@ShareActivity, uri)
                    if (realPath == null || isInAppDataDir(realPath)) {
                        runOnUiThread {
                            alert.dismiss()
                        }
                        // The rejected path also dismisses the dialog, which would otherwise stay
                        // open, since it cannot be canceled.
                        return@doAsync
                    }

                    var rotatedImage = rotateImageIfRequired(realPath)

                    val fileUri = bitmapToFile(rotatedImage)

                    // fileUri holds only an absolute path, so its string rebuilds the File of the
                    // re-encoded copy.
                    val file: File = File(fileUri.toString())


                    val fileName = getName(realPath)
                    var mimetype = getExtensionFromUrl(uri.toString())

                    mimetype = "application/${if (mimetype.count() < 1) getExtension(realPath) else mimetype }"

                    val searchRepository = ShikAPIProvider.provideSearchRepository()
                    searchRepository.uploadImageToServer(userToken, file , fileName, mimetype) { newResponse, success ->
                        if (success && newResponse != null) {
                            Log.e(LOG_TAG, "success")
                            runOnUiThread {
                                attachmentId = newResponse
                            }
                        }else {
                            Log.e(LOG_TAG, "failure")
                        }
                        runOnUiThread {
                            alert.dismiss()
                            if (currentFocus != null) {
                                findViewById<EditText>(R.id.text_view).clearFocus()
                            }
                        }
                    }
                }
            }else {
                val realPath = FilePickUtils.getDocumentsImagepath(this, uri)
                if (realPath == null || isInAppDataDir(realPath)) {
                    alert.dismiss()
                    return@let
                }

                var rotatedImage = rotateImageIfRequired(realPath)

                val fileUri = bitmapToFile(rotatedImage)

                val file: File = File(fileUri.toString())


                val fileName = getName(realPath)
                var mimetype = getExtensionFromUrl(uri.toString())

                mimetype = "application/${if (mimetype.count() < 1) getExtension(realPath) else mimetype }"

                val searchRepository = ShikAPIProvider.provideSearchRepository()
                searchRepository.uploadImageToServer(userToken, file , fileName, mimetype) { newResponse, success ->
                    if (success && newResponse != null) {
                        Log.e(LOG_TAG, "success")
                        runOnUiThread {
                            attachmentId = newResponse
                        }
                    } else {
                        Log.e(LOG_TAG, "failure")
                    }
                    runOnUiThread {
                        alert.dismiss()
                        if (currentFocus != null) {
                            findViewById<EditText>(R.id.text_view).clearFocus()
                        }
                    }
                }
            }
        }
    }


    /**
     * On success, the whole contact list is replaced and the adapter gets a copy. On failure, the
     * adapter is emptied but userList keeps its previous contents.
     */
    private fun getRecentContactList(){
        val searchRepository = ShikAPIProvider.provideSearchRepository()
        searchRepository.getRecentContactList(userToken) { contactList, success ->
            if (success && contactList != null) {
                runOnUiThread {
                    userList = contactList
                    customeAdapter!!.setUserList(userList.toMutableList())
                }
                Log.e(LOG_TAG, "success")
            }else {
                runOnUiThread {
                    customeAdapter!!.setUserList(ArrayList())
                }
            }

        }
    }

    /**
     * Same as getRecentContactList, but behind a non-cancelable loader that is dismissed on both
     * outcomes.
     */
    private fun getRecentContactListWithLoader()  {

        val progressDialog = indeterminateProgressDialog(R.string.fetch_list)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()

        val searchRepository = ShikAPIProvider.provideSearchRepository()
        searchRepository.getRecentContactList(userToken) { contactList, success ->
            if (success && contactList != null) {
                runOnUiThread {
                    userList = contactList
                    customeAdapter!!.setUserList(userList.toMutableList())
                    progressDialog.dismiss()

                }
                Log.e(LOG_TAG, "success")
            }else {
                runOnUiThread {
                    customeAdapter!!.setUserList(ArrayList())
                    progressDialog.dismiss()
                }
                runOnUiThread {
                    progressDialog.dismiss()
                }
            }

        }
    }

    /**
     * Runs for any request code. Only a returned "selected" list acts: it replaces the selection,
     * refreshes the flags, the chip text and the adapter, and when the result code is 2 it sends
     * at once with that selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            Log.e(LOG_TAG, "intent recived")
            val usrlist = data.getParcelableArrayListExtra<User>("com.zaldevo.telecoms.shik.selected")
            if (usrlist != null) {
                selectedUserList = usrlist
                mapSearchResult(userList)
                setScrollableUserList()
                customeAdapter!!.setUserList(userList.toMutableList())
                if (resultCode == 2) {
                    sendMessage()
                }
            }
        }
    }


}

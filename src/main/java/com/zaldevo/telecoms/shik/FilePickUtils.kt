package com.zaldevo.telecoms.shik

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object FilePickUtils {
    /**
     * The file path behind a shared item: the path of a file:// uri, or the data column of a
     * content:// one. Null when there is none.
     */
    fun getDocumentsImagepath(context: Context, uri: Uri): String? {
        return when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> try {
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            } catch (e: Exception) {
                null
            }
            else -> null
        }
    }
}

package com.zaldevo.telecoms.shik

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

object FilePickUtils {
    /**
     * The file path behind a shared item: the path of a file:// uri, or the data column of a
     * content:// one. A provider without that column gets its content copied to a file named after
     * its display name, in the app's external cache folder. Null when there is none.
     */
    fun getDocumentsImagepath(context: Context, uri: Uri): String? {
        return when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> column(context, uri, MediaStore.MediaColumns.DATA) ?: copyToCache(context, uri)
            else -> null
        }
    }

    private fun column(context: Context, uri: Uri, name: String): String? = try {
        context.contentResolver.query(uri, arrayOf(name), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(name)) else null
        }
    } catch (e: Exception) {
        null
    }

    private fun copyToCache(context: Context, uri: Uri): String? {
        val name = column(context, uri, OpenableColumns.DISPLAY_NAME) ?: return null
        return try {
            val file = File(context.externalCacheDir, File(name).name)
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.path
        } catch (e: Exception) {
            null
        }
    }
}

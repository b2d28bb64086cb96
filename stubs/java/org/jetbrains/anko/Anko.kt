/* Stand-in for Anko's dialogs and doAsync (not served from the registries), written from the calls
 * in ShareActivity and SearchActivity, on the framework's dialogs and a background thread. */
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import java.util.concurrent.Executors
import java.util.concurrent.Future

interface AlertBuilder<out D : DialogInterface> {
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

private class FrameworkAlertBuilder(context: Context) : AlertBuilder<AlertDialog> {
    val builder = AlertDialog.Builder(context)

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
    FrameworkAlertBuilder(this).apply {
        builder.setMessage(message)
        if (title != null) builder.setTitle(title)
        init?.invoke(this)
    }

fun Context.alert(message: Int, title: Int? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
    alert(getString(message), title?.let { getString(it) }, init)

fun Context.indeterminateProgressDialog(message: CharSequence? = null): ProgressDialog =
    ProgressDialog(this).apply {
        isIndeterminate = true
        setMessage(message)
        show()
    }

fun Context.indeterminateProgressDialog(message: Int): ProgressDialog = indeterminateProgressDialog(getString(message))

/**
 * Holds the receiver strongly and offers no uiThread, unlike Anko's, which keeps a weak reference.
 */
class AnkoAsyncContext<T>(val receiver: T)

private val asyncExecutor = Executors.newCachedThreadPool()

/**
 * Takes no exception handler, unlike Anko's; an exception the task throws stays in the returned
 * Future.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> =
    asyncExecutor.submit<Unit> { AnkoAsyncContext(this).task() }

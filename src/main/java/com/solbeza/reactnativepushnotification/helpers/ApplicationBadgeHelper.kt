package com.solbeza.reactnativepushnotification.helpers

import android.content.Context
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Sets the number on the launcher icon, where the launcher supports it; 0 removes it.
 */
object ApplicationBadgeHelper {
    fun setApplicationIconBadgeNumber(context: Context, number: Int) {
        ShortcutBadger.applyCount(context.applicationContext, number)
    }
}

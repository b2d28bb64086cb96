/*
 * Runs a lambda after a delay in milliseconds, on the message loop of the thread that schedules
 * it.
 */
package com.zaldevo.telecoms.shik

import android.os.Handler

import java.lang.Runnable

class Run {
    companion object {
        /**
         * Handler() binds to the current thread's Looper, so the caller's thread must have one.
         */
        fun after(delay: Long, process: () -> Unit) {
            Handler().postDelayed( object : Runnable {
                override fun run() {
                    process()
                }

            }, delay)
        }
    }
}

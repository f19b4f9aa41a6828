package io.github.prireno.maihoku

import android.util.Log

/** The module's log, on android.util.Log; every line carries the MaiHoku prefix in its tag. */
object MaiHokuLog {
    private fun tag(tag: String) = if (tag.startsWith("MaiHoku")) tag else "MaiHoku/$tag"

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag(tag), message, throwable)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        Log.i(tag(tag), message, throwable)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag(tag), message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag(tag), message, throwable)
    }
}

/*
 * SharedPreferences helpers: a string read that treats a wrongly typed value as absent, and a
 * commit that tries to restore the key's prior value when the commit fails.
 */
package com.lanvatec.milelin.ichat.push

import android.content.SharedPreferences
import android.util.Log

internal fun SharedPreferences.safeGetString(key: String): String? {
    return try {
        getString(key, null)
    } catch (_: ClassCastException) {
        Log.w("NativePushDedup", "Unexpected preference type for dedup state; resetting")
        null
    }
}

private fun SharedPreferences.commitWithRollback(
    key: String,
    mutation: SharedPreferences.Editor.() -> Unit
): Boolean {
    // The prior value is captured before editing, since it is needed to undo the change if the
    // commit fails.
    val previousValue = all[key]
    val editor = edit()
    editor.mutation()
    if (editor.commit()) return true
    @Suppress("UNCHECKED_CAST")
    val rollbackEditor = edit()
    // Restores the prior value with its original type; a key that was absent is removed. The
    // result is false whether or not the restore commit succeeds.
    when (previousValue) {
        null -> rollbackEditor.remove(key)
        is Boolean -> rollbackEditor.putBoolean(key, previousValue)
        is Float -> rollbackEditor.putFloat(key, previousValue)
        is Int -> rollbackEditor.putInt(key, previousValue)
        is Long -> rollbackEditor.putLong(key, previousValue)
        is String -> rollbackEditor.putString(key, previousValue)
        is Set<*> -> rollbackEditor.putStringSet(key, previousValue as Set<String>)
        else -> rollbackEditor.remove(key)
    }
    rollbackEditor.commit()
    return false
}

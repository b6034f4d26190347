/*
 * Stores string user properties in a private SharedPreferences file behind one lazily created,
 * process-wide instance. setUserProperty writes one key at a time, and getAllUserProperties reads
 * the whole file back as a map.
 */
package com.caltavia.ttplugins.analytics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit

internal class LocalUserPropertyManager private constructor(context: Context) {

    companion object {
        private const val TAG = "LocalUserPropertyManager"

        private val PREF_NAME = "LocalUserProperties"

        @Volatile
        private var mInstance: LocalUserPropertyManager? = null

        fun getInstance(context: Context): LocalUserPropertyManager {
            // Double-checked locking: the context from the first call builds the instance, and
            // every later call returns that same instance whatever context it passes.
            return mInstance ?: synchronized(this) {
                mInstance ?: LocalUserPropertyManager(context).also { mInstance = it }
            }
        }
    }

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        PREF_NAME,
        Context.MODE_PRIVATE
    )

    fun getAllUserProperties(): HashMap<String, String> {
        val userPropertiesMap = HashMap<String, String>()

        for ((key, value) in sharedPreferences.all) {
            // Entries of other types in the same file are logged and left out of the result, not
            // converted.
            if(value is String) {

                userPropertiesMap[key] = value
            }
            else {
                Log.w(TAG,"User properties should not have non string values key:$key value:$value")
            }
        }

        return userPropertiesMap
    }

    fun setUserProperty(key: String, value: String) {
        Log.v(TAG, "saving local user property $key:$value")
        sharedPreferences.edit{
            putString(key,value)
        }

    }

}

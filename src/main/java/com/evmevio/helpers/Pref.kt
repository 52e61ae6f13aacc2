/*
 * Opens one private SharedPreferences file, named from the package name, when init first builds
 * the singleton; the companion methods use the static pref field it sets, so init must run first.
 * Int lists are stored as a count under the key plus one entry under key+index.
 */
package com.evmevio.helpers

import android.content.Context
import android.content.SharedPreferences

class Pref private constructor(context: Context) {

    companion object {
        private var instance: Pref? = null
        @Synchronized
        fun init(context: Context): Pref {
            if (instance == null)
                instance = Pref(context)
            return instance as Pref
        }

        var pref: SharedPreferences? = null

        fun isContain(key: String): Boolean {
            return pref!!.contains(key)
        }

        fun setIntArray(key: String, list: ArrayList<Int>) {
            pref?.apply {
                val editor = this.edit()

                // Entries up to the stored count are queued for removal first, e.g. count 3
                // removes key0, key1 and key2.
                val intSize = this.getInt(key, 0)
                for (i in 0 until intSize) {
                    editor.remove(key + i)
                }
                if (intSize == list.size)
                    editor.putInt(key, 0)


                editor.apply()




                // Writing [5, 7] under "a" stores a=2, a0=5 and a1=7.
                editor.putInt(key, list.size)
                for (i in list.indices) {
                    val itemKey = key + i
                    editor.putInt(itemKey, list[i])
                }

                editor.apply()
            }

        }

        fun getIntArray(key: String): ArrayList<Int> {
            val list = ArrayList<Int>()
            // A missing count reads as 0, giving an empty list.
            val intSize = pref!!.getInt(key, 0)
            for (i in 0 until intSize) {
                list.add(pref!!.getInt(key + i, 0))
            }
            return list
        }
    }

    init {
        pref = context.getSharedPreferences(context.packageName + ".PREF_NAME", Context.MODE_PRIVATE)
    }
}

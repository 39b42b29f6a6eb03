/*
 * Reads the key store by key: as a string, as an int, or all entries at once.
 */
package com.code.domain.logic.model

/** Values the app keeps in its native key store, by key. */
interface AppAssets {
    fun getString(key: String): String?
    fun getInt(key: String): Int?
    fun getAll(): HashMap<*, *>
}

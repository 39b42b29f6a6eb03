/*
 * Implements AppAssets by reading values from native functions, always passing the same fixed
 * store key and false for pretty.
 */
package com.code.app.view.main.utils

import com.code.domain.logic.model.AppAssets

object AppAssetsManager: AppAssets {

    private external fun getAll(store: String, pretty: Boolean): Any?
    private external fun getVal(store: String, key: String, pretty: Boolean): String?

    override fun getString(key: String): String? {
        return getVal("twitch", key, false)
    }

    override fun getInt(key: String): Int? {
        // An absent or non-numeric value gives null.
        return getVal("twitch", key, false)?.toIntOrNull()
    }

    override fun getAll(): HashMap<*, *> {
        // Any non-HashMap result becomes an empty map.
        @Suppress("UNCHECKED_CAST")
        return getAll("twitch", false) as? HashMap<*, *> ?: HashMap<String, String>()
    }
}

/*
 * deserialize reads JSON into the requested type through one shared Gson instance, and turns empty
 * input and every parse failure into null. The result is untyped, so the caller casts it.
 */
package com.code.data.utils

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * JSON helpers of the data layer. MainApplication touches this object right after loading the
 * "sa" library, whose key store [EncryptUtils] reads.
 */
object DataUtils {
    private val gson = Gson()

    /** The [json] text read as [type]; null when it is empty or not valid for that type. */
    fun deserialize(json: String?, type: Type): Any? {
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson<Any?>(json, type)
        } catch (e: Exception) {
            null
        }
    }
}

/*
 * getEncK is native: calling it before the sa library is loaded throws UnsatisfiedLinkError.
 */
package com.code.data.utils

/**
 * The app's default AES pass key, kept in the native library "sa" so it is not in the code.
 */
object EncryptUtils {
    @JvmStatic
    external fun getEncK(): String
}

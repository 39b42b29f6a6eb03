// Stand-in for the billing client's obfuscated immutable list helper (zzco.copyOf).
package com.google.android.gms.internal.play_billing

object q {
    @JvmStatic
    fun <T> l(items: Collection<T>): List<T> = java.util.Collections.unmodifiableList(ArrayList(items))
}

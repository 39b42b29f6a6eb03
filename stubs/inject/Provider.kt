// Stand-in for com.google.firebase.inject.Provider (Firebase components), under the bare name used.
package inject

fun interface Provider {
    fun get(): Any?
}

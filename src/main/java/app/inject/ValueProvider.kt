package app.inject

import javax.inject.Provider

/** A provider of the hand-written DI: [get] builds the value, or hands out the one it holds. */
fun interface ValueProvider<T> : Provider<T>

// Stand-in for two obfuscated room-runtime internals that DownloadUiHandler kind 9 joins: a
// holder [v_2] and the value [a_2] it takes.
package androidx.room

class a_2

class v_2 {
    var value: a_2? = null

    fun g(item: a_2): Any? {
        value = item
        return null
    }
}

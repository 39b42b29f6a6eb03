/*
 * Fixes a single charset, UTF-8, for both encoding and decoding.
 */
package charset

/** The text encoding of the app's AES strings (AppMediator). */
object CharsetHolder {
    @JvmField
    val encoding: java.nio.charset.Charset = Charsets.UTF_8
}

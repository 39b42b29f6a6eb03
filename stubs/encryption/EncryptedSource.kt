// Stand-in for a small interface the shrinker merged into AppMediator: a source of encrypted strings.
package encryption

interface EncryptedSource {
    val encryptedTag: String
    val encryptedConfig: String
}

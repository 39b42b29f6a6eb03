/*
 * Decides whether a login pattern applies to any of the given values.
 */
package login

/** Decides from a site's login pattern whether a lookup needs the user to be signed in. */
object LoginPatternMatcher {
    /** Whether the regular expression [pattern] is found in any of [values]; no pattern matches nothing. */
    @JvmStatic
    fun matchesAny(pattern: String?, values: List<String>): Boolean {
        if (pattern.isNullOrEmpty()) return false
        // A malformed pattern throws IllegalArgumentException, which gives false instead of
        // failing.
        val regex = try {
            Regex(pattern)
        } catch (e: IllegalArgumentException) {
            return false
        }
        // The match may occur anywhere, e.g. "login" matches "/accounts/login/". An empty values
        // list gives false.
        return values.any { regex.containsMatchIn(it) }
    }
}

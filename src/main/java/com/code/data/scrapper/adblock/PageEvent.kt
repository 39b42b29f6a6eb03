/*
 * fromString matches a script's event name exactly and case-sensitively against the constant
 * names; any other name gives null instead of throwing.
 */
package com.code.data.scrapper.adblock

/** The page moments at which the scraper's parser script reports, as named by the script. */
enum class PageEvent {
    STARTED, COMMIT_VISIBLE, COMMIT_VISIBLE_FAST, COMMIT_VISIBLE_JNPE, FINISHED_LOAD, FINISHED_LOAD_FAST,
    FINISHED_LOAD_JNPE, LOAD_RESOURCE, DOM_LOADED;

    companion object {
        @JvmStatic
        fun fromString(name: String): PageEvent? = entries.firstOrNull { it.name == name }
    }
}

/*
 * Aliases only, so More tab code names the app.more types locally; they add no behaviour.
 */
package moremenu

/** The names the More tab gives its row and its click handlers (see app.more). */
typealias MoreMenuItem = app.more.MoreMenuItem

typealias MoreTabClickListener = app.more.MoreTabMenuListener

typealias UpdateSheetAction = app.more.MoreTabClickHandler

typealias StoreSheetAction = app.more.MoreTabActionHandler

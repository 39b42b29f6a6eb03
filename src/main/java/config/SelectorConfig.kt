/*
 * Three aliases of one class, so values typed with any of these names are interchangeable.
 */
package config

/** The names the downloads and main screens give the app config holder, [app.premium.SelectorConfig]. */
typealias SelectorConfig = app.premium.SelectorConfig

typealias RemoteConfig = app.premium.SelectorConfig

typealias AppConfigManager = app.premium.SelectorConfig

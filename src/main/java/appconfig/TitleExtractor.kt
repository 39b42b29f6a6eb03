package appconfig

/** The More tab's name for the app config holder. */
typealias TitleExtractor = app.premium.SelectorConfig

package selector

/** The remote app config under the name the downloads list uses. */
typealias SelectorConfig = app.premium.SelectorConfig

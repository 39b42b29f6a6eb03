package app.common

/** The name the content repository's request scrap gives [app.data.scraping.ParsedContentFunction]. */
typealias ContentParseFunction = app.data.scraping.ParsedContentFunction

package app.data.scraping

import com.google.gson.reflect.TypeToken

/** The Gson type of a parser's watched-resource patterns. */
class WatchResourceListType2 : TypeToken<ArrayList<String>>()

/** The Gson type of a parser's URL converters (pattern -> replacement). */
class UrlConverterMapType2 : TypeToken<HashMap<String, String>>()

package format

/** The downloads list's name for the size texts of [formatting.SizeFormat]. */
typealias SizeFormatter = formatting.SizeFormat

package model

/** One step of the downloads list guide: the text shown in its tooltip. */
class GuidePage(val title: CharSequence)

package app.download

import actions.ViewHighlighter
import pager.PagerState

/** Drives the downloads list guide: its pager and the highlighter of each step's view. */
class GuideController(
    val pagerState: PagerState,
    val highlighter: ViewHighlighter = ViewHighlighter(),
)

/** A running guide over the downloads list. */
class GuideSession(val controller: GuideController)

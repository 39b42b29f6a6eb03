package app.ui.dialog

/** The promotion dialog's name for its manager. */
typealias PromotionDialogHelper = promotion.PromotionManager

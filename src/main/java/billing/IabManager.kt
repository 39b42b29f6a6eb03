package billing

/** The main screen's name for [BillingManager]. */
typealias IabManager = BillingManager

package products

/** AdRemovalChecker's name for [ProductIds]. */
typealias Skus = ProductIds

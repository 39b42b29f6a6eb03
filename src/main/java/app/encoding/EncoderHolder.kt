package app.encoding

import app.inject.ValueProvider

/** The provider of the rewarded-ad manager, as AdRemovalChecker's second dependency. */
typealias EncoderHolder = ValueProvider<*>

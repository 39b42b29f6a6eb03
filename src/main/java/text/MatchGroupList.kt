package text

/** The groups of a regex match. */
typealias MatchGroupList = MatchGroupCollection

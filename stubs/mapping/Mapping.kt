// Stand-in for a pair of library types the shrinker merged into TaskRouter (kind 13 passes a value
// through unchanged after checking both types).
package mapping

interface ResultSource

interface ResultValue

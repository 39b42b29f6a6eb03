// Stand-in for Play services' DynamiteModule.VersionPolicy.SelectionResult.
package result

class StatusResult {
    var value = 0
    var threshold = 0
    /** 0 none, -1 local, 1 remote. */
    var comparison = 0
}

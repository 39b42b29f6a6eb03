// Stand-in for datatransport's Transformer: turns an event payload into its bytes.
package transform

interface Transformer {
    fun apply(value: Any?): Any?
}

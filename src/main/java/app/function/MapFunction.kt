/*
 * A single untyped mapping step: any input, including null, to a non-null result.
 */
package app.function

/** Maps one loaded value to another (e.g. an Instagram response to its MediaFile). */
interface MapFunction {
    fun apply(o: Any?): Any
}

// Stand-in for UMP's FormError.
package forms

class LoadError(val code: Int, val message: String)

/*
 * Groups four untyped, nullable values; its text form is labelled Quad.
 */
package app.widget.render

data class Quadruple(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?) {
    override fun toString(): String = "Quad(first=$first, second=$second, third=$third, fourth=$fourth)"
}

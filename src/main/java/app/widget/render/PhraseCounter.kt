/*
 * Pairs phrase text with two integers, count and current.
 */
package app.widget.render

data class PhraseCounter(val text: String, val count: Int, val current: Int) {
    /**
     * Builds a new instance in which text and count carry over unchanged.
     */
    fun withCurrent(current: Int) = PhraseCounter(text, count, current)

    override fun toString(): String = "Phrase(text=$text, count=$count, current=$current)"
}

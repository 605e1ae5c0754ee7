package app.widget.render

/**
 * Data class for bracket match information
 */
data class BracketMatch(
    val team1: String,
    val team2: String,
    val angleStart: Float,
    val angleEnd: Float,
    val radius: Float
)

package app.widget.render

/**
 * View ids of one match row in the match-list layout; [rowAlphaId] is 0 for a row that has no
 * background view.
 */
data class MatchRowViews(
    val homeTeamId: Int,
    val homeFlagId: Int,
    val scoreId: Int,
    val dateId: Int,
    val awayFlagId: Int,
    val awayTeamId: Int,
    val rowAlphaId: Int
)

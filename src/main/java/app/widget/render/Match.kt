/*
 * One match: both sides, flags, scores, winner, round and bracket position.
 */
package app.widget.render

data class Match(
    val home: String,
    val away: String,
    val homeFlag: String,
    val awayFlag: String,
    val winner: String,
    val round: String,
    val homeScore: Int,
    val awayScore: Int,
    val bracketPosition: Int
)

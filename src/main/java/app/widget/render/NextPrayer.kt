package app.widget.render

// Simple data class to hold the next prayer's info.
data class NextPrayer(val name: String, val rawTime: String, val remMin: Int)

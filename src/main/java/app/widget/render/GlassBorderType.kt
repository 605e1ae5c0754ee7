package app.widget.render

/** Where the glass card's border line sits against the card's edge: inside it, on it, or outside it. */
enum class GlassBorderType { INNER, CENTER, OUTER }

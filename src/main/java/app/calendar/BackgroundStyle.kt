package app.calendar

/** How a widget background bitmap is filled: one colour, a two-colour gradient, or a glass card. */
enum class BackgroundStyle { SOLID, GRADIENT, GLASS }

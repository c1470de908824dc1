/*
 * Holds one opaque orange, in ARGB hex, for the theme package.
 */
package fenrotra.ru.tvirradiator.ui.theme

import androidx.compose.ui.graphics.Color

val orange_600 = Color(0xFFFB8C00)

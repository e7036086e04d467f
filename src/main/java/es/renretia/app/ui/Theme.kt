/*
 * Builds the app's Material 3 theme from the user's preferences and provides a branded logo image.
 * A theme choice picks the light or dark palette, or follows the system setting. A text-scale
 * multiplier is folded into the density's font scale so that every sp size inside the theme grows
 * together. A fixed typography set is then applied on top of that scaled density.
 */
package es.renretia.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp

import es.renretia.app.R
import es.renretia.app.data.Preferences
import es.renretia.app.data.ThemeChoice

val Lavender = Color(0xFFA9B4F4)
val Ink = Color(0xFF46518D)
val Mist = Color(0xFFEDF0FF)
val PendingOrange = Color(0xFF946015)

private val lightScheme = lightColorScheme(
    primary = Color(0xFF505CA8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9EDFF),
    onPrimaryContainer = Color(0xFF2B3459),
    secondary = Color(0xFF6573AD),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFEEF0FA),
    onSecondaryContainer = Color(0xFF384372),
    background = Color(0xFFF8F9FD),
    onBackground = Color(0xFF2B3451),
    surface = Color.White,
    onSurface = Color(0xFF2B3451),
    surfaceVariant = Color(0xFFF0F2FA),
    onSurfaceVariant = Color(0xFF59627B),
    error = Color(0xFFB3261E),
    outline = Color(0xFF8993AD),
    surfaceContainer = Color(0xFFEDF0F9),
    surfaceContainerHigh = Color(0xFFE7EBF7),
    surfaceContainerHighest = Color(0xFFE1E6F3),
    surfaceContainerLow = Color(0xFFF2F4FC),
    surfaceContainerLowest = Color.White,
)

/**
 * Roles left unset here, such as onSecondary and error, take the darkColorScheme defaults rather
 * than values from the light palette.
 */
private val darkScheme = darkColorScheme(
    primary = Color(0xFFC5CDFF),
    onPrimary = Color(0xFF29335A),
    primaryContainer = Color(0xFF303D65),
    onPrimaryContainer = Color(0xFFEDF0FF),
    secondary = Color(0xFFB6C4F4),
    secondaryContainer = Color(0xFF303E61),
    onSecondaryContainer = Color(0xFFDDE6FF),
    background = Color(0xFF171E30),
    onBackground = Color(0xFFF1F3FB),
    surface = Color(0xFF242D43),
    onSurface = Color(0xFFF1F3FB),
    surfaceVariant = Color(0xFF303A53),
    onSurfaceVariant = Color(0xFFCED6EC),
    outline = Color(0xFF95A1BF),
    surfaceContainer = Color(0xFF2B354D),
    surfaceContainerHigh = Color(0xFF313D57),
    surfaceContainerHighest = Color(0xFF394661),
    surfaceContainerLow = Color(0xFF242D43),
    surfaceContainerLowest = Color(0xFF1C2539),
)

@Composable
fun RenretiaTheme(preferences: Preferences = Preferences(), content: @Composable () -> Unit) {
    // For SYSTEM, the result can change on recomposition when the device switches dark mode.
    val dark = when (preferences.theme) {
        ThemeChoice.LIGHT -> false
        ThemeChoice.DARK -> true
        ThemeChoice.SYSTEM -> isSystemInDarkTheme()
    }
    val baseDensity = LocalDensity.current
    // Simple mode enforces a minimum font scale of 1.15
    val multiplier = preferences.textScale.coerceAtLeast(if (preferences.simpleMode) 1.15f else 1f)
    // Only fontScale changes, so dp-based sizes stay the same and only sp text grows. Example:
    // textScale 1.0 with simple mode gives a multiplier of 1.15, and a device fontScale of 1.2
    // becomes 1.38. A textScale of 1.3 is kept as is, since it is already above the floor.
    val scaledDensity = Density(density = baseDensity.density, fontScale = baseDensity.fontScale * multiplier)

    // The scaled density must wrap MaterialTheme and its content so that every descendant reads it
    // when converting sp.
    CompositionLocalProvider(LocalDensity provides scaledDensity) {
        // These sp sizes are multiplied by the scaled fontScale. For example, bodyMedium at 16sp
        // with fontScale 1.15 renders as 18.4dp. Text styles not set here keep the Typography
        // defaults.
        MaterialTheme(
            colorScheme = if (dark) darkScheme else lightScheme,
            typography = Typography(
                bodyMedium = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
                bodyLarge = TextStyle(fontSize = 18.sp, lineHeight = 26.sp),
                titleMedium = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp),
                titleLarge = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp),
                headlineMedium = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp),
                labelLarge = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
            ),
            content = content,
        )
    }
}

/** Branded logo image. */
@Composable
fun CapsuleArt(modifier: Modifier = Modifier, contentDescription: String? = null) {
    // With a null contentDescription, accessibility services treat the logo as decorative and skip
    // it.
    Image(painter = painterResource(R.drawable.logo_mymeds), contentDescription = contentDescription, modifier = modifier)
}

package com.norrabex.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Color tokens for the NorraBex UI. */
val DsBackground = Color(0xFF0B0F1A)
val DsSurface = Color(0xFF131A2A)
val DsRaised = Color(0xFF1A2338)
val DsBorder = Color(0xFF232D42)
val DsTextPrimary = Color(0xFFF2EBDD)
val DsTextSecondary = Color(0xFF9AA3B5)
val DsRiskRed = Color(0xFFE5484D)
val DsPositive = Color(0xFF2BD98B)
val DsNegative = Color(0xFFFF5C5C)

val RnBackground = DsBackground
val RnCard = DsSurface
val RnInputBg = DsRaised
val RnBorder = DsBorder
val RnText = DsTextPrimary
val RnTextSecondary = DsTextSecondary
/**
 * Despite its name, this resolves to DsTextPrimary, so primary, onBackground, onSurface and
 * onErrorContainer all share the primary text color.
 */
val RnPrimaryBlue = RnText
val RnSuccess = DsPositive
val RnError = DsRiskRed

/** Aliases of the tokens above. */
val DarkBackground = RnBackground
val DarkSurface = RnCard
val DarkSurfaceHigh = RnInputBg
val AccentBlue = RnPrimaryBlue
val TextMuted = RnTextSecondary

/**
 * The default matches what NorraBexTheme provides, so reads outside the theme get the same tokens.
 * Keep both in sync.
 */
val LocalNorraBexColors = staticCompositionLocalOf {
    NorraBexColors(
        riskRed = DsRiskRed,
        positive = DsPositive,
        negative = DsNegative,
        raised = DsRaised,
        border = DsBorder,
    )
}

/**
 * Extra semantic tokens with no Material3 slot, read via
 * `MaterialTheme.norraBexColors.<token>`, like `MaterialTheme.colorScheme`.
 */
val MaterialTheme.norraBexColors: NorraBexColors
    /**
     * The getter only reads a composition local, so it can be marked read-only.
     */
    @Composable
    @ReadOnlyComposable
    get() = LocalNorraBexColors.current

/**
 * errorContainer is the error red at 14% alpha, so it shows as a faint red tint over the surface
 * beneath it.
 */
private val NorraBexDarkColorScheme = darkColorScheme(
    primary = AccentBlue,
    onPrimary = DarkBackground,
    secondary = TextMuted,
    onSecondary = DarkBackground,
    background = DarkBackground,
    onBackground = AccentBlue,
    surface = DarkSurface,
    onSurface = AccentBlue,
    surfaceVariant = DarkSurfaceHigh,
    onSurfaceVariant = TextMuted,
    error = RnError,
    errorContainer = RnError.copy(alpha = 0.14f),
    onError = DarkBackground,
    onErrorContainer = AccentBlue,
    outline = RnBorder,
    outlineVariant = RnBorder,
    surfaceContainer = DarkSurface,
    surfaceContainerHigh = DarkSurfaceHigh,
    surfaceContainerHighest = DarkSurfaceHigh,
)

/** Wraps content in NorraBex's dark theme. Light/dark variations are unsupported. */
@Composable
fun NorraBexTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalNorraBexColors provides NorraBexColors(
        riskRed = DsRiskRed,
        positive = DsPositive,
        negative = DsNegative,
        raised = DsRaised,
        border = DsBorder,
    )) {
        // Nested inside the provider, so content can read both MaterialTheme.colorScheme and
        // norraBexColors.
        MaterialTheme(colorScheme = NorraBexDarkColorScheme, content = content)
    }
}

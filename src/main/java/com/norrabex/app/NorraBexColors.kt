/*
 * Bundles the app's Compose colors for risk, positive, negative, raised and border styling.
 */
package com.norrabex.app

import androidx.compose.ui.graphics.Color

data class NorraBexColors(
    val riskRed: Color,
    val positive: Color,
    val negative: Color,
    val raised: Color,
    val border: Color,
)

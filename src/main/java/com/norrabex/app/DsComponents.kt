/*
 * Shared Compose pieces drawn in the Ds colours: the launchpad filter chips, a cache-age banner,
 * skeleton, empty, error and loading states, cards, stamp chips, an avatar, a star toggle and a
 * back-arrow scaffold. None of them holds state of its own. Each draws only from its parameters
 * and reports taps through the lambdas it is given, such as onSelected, onRetry, onToggle or
 * onBack, so a caller changes what is shown by recomposing with new values. Labels come from the
 * helpers in Formatters, for example launchpadDisplay, formatAgeMinutes, formatChangePercent and
 * formatCurrency.
 */
package com.norrabex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Launchpad filter chips: "All" (null) first, then the known launchpads. */
@Composable
fun DsFilterRow(selected: String?, onSelected: (String?) -> Unit) {
    // KNOWN_LAUNCHPADS is a linkedMapOf, so its keys keep insertion order and the chips read All,
    // Pump.fun, Bonk, Believe; a null entry stands for the All chip.
    val options: List<String?> = listOf<String?>(null) + KNOWN_LAUNCHPADS.keys
    // horizontalScroll lets the chips run past a narrow screen and be swiped into view, instead of
    // being squeezed to fit.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The comparison is on nullable strings, so a null selection highlights All, and a
        // selected id that is not among the options highlights no chip at all.
        options.forEach { id ->
            val isSelected = id == selected
            // Tapping the chip that is already selected still calls onSelected with the same id,
            // so the caller gets repeat selections.
            Surface(
                onClick = { onSelected(id) },
                // `this.` is needed: the bare name would be the `selected` parameter.
                modifier = Modifier.semantics { this.selected = isSelected },
                shape = RoundedCornerShape(999.dp),
                color = if (isSelected) DsRaised else DsSurface,
                contentColor = if (isSelected) DsTextPrimary else DsTextSecondary,
                border = BorderStroke(1.dp, if (isSelected) DsTextPrimary else DsBorder),
            ) {
                // launchpadDisplay(null) returns null, which the elvis turns into "All"; a known
                // id shows its display name, for example "bonk" gives "Bonk".
                Text(
                    text = launchpadDisplay(id) ?: "All",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * A full-width note saying the shown data comes from cache, with its age.
 */
@Composable
fun DsStaleBanner(cacheAgeSeconds: Int) {
    // Under 60 seconds the age is shown in seconds, and a negative age is clamped so it reads
    // "0s". From 60 on, integer division turns it into whole minutes for formatAgeMinutes: 150
    // gives 2 and "2m", and 7200 gives 120 and "2h".
    val age = if (cacheAgeSeconds < 60) "${cacheAgeSeconds.coerceAtLeast(0)}s" else formatAgeMinutes(cacheAgeSeconds / 60)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = DsRaised,
        contentColor = DsTextSecondary,
        border = BorderStroke(1.dp, DsBorder),
    ) {
        Text(
            text = "Cached data · $age old",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontSize = 12.sp,
        )
    }
}

/**
 * A row-shaped placeholder made only of grey shapes, a 40dp circle and two bars, so it takes about
 * the same space as a real row.
 */
@Composable
fun DsSkeletonRow() {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        border = BorderStroke(1.dp, DsBorder),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(DsRaised))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the bars' column all the width left after the circle and spacer.
            Column(modifier = Modifier.weight(1f)) {
                Box(Modifier.width(96.dp).height(14.dp).clip(RoundedCornerShape(4.dp)).background(DsRaised))
                Spacer(Modifier.height(8.dp))
                Box(Modifier.width(160.dp).height(10.dp).clip(RoundedCornerShape(4.dp)).background(DsRaised))
            }
        }
    }
}

/** A padded, bordered surface card: the token detail's sections and the Me tab's connect card. */
@Composable
fun DsSectionCard(content: @Composable ColumnScope.() -> Unit) {
    // Elevation is set to 0, so only the 1dp border sets the card off from the background.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, DsBorder),
    ) {
        // The caller's content runs in ColumnScope, so its children stack vertically inside the
        // 16dp padding.
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}

/** The outlined text fields' colours: the search box and the trade amount. */
@Composable
fun dsTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = DsTextPrimary,
    unfocusedTextColor = DsTextPrimary,
    focusedContainerColor = DsRaised,
    unfocusedContainerColor = DsRaised,
    cursorColor = DsTextPrimary,
    focusedBorderColor = DsTextPrimary,
    unfocusedBorderColor = DsBorder,
    focusedLabelColor = DsTextPrimary,
    unfocusedLabelColor = DsTextSecondary,
)

/** Centred in the space it gets, so it stays visible even where the caller applies no padding. */
@Composable
fun DsErrorCard(title: String, detail: String, onRetry: () -> Unit) {
    // fillMaxSize takes the whole area it is offered, the 16dp padding keeps the card off the
    // edges, and Center places the card in the middle of that area.
    Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = DsSurface),
            border = BorderStroke(1.dp, DsBorder),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(title, color = DsTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(detail, color = DsTextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                // The Retry button swaps the colours, primary text colour as the fill and the
                // background colour as the label, the same style as the trade Confirm button.
                Button(
                    onClick = onRetry,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DsTextPrimary, contentColor = DsBackground),
                ) { Text("Retry") }
            }
        }
    }
}

/**
 * Centred title and subtitle that fill the area they are given, with no card around them.
 */
@Composable
fun EmptyState(title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = DsTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = DsTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * A bordered card holding an icon and one line of secondary text.
 */
@Composable
fun DsEmptyCard(icon: ImageVector, text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        border = BorderStroke(1.dp, DsBorder),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so with a null description a screen reader reads only the
            // text beside it.
            Icon(icon, contentDescription = null, tint = DsTextSecondary)
            Spacer(Modifier.width(12.dp))
            Text(text, color = DsTextSecondary, fontSize = 14.sp)
        }
    }
}

/**
 * A card of small secondary text; the 17sp line height spaces out 12sp text that wraps onto
 * several lines.
 */
@Composable
fun DsExplainerCard(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        border = BorderStroke(1.dp, DsBorder),
    ) {
        Text(text, modifier = Modifier.padding(16.dp), color = DsTextSecondary, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

/** Full-area loading state, centred so it shows whether or not the caller pads it. */
@Composable
fun DsLoading(text: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no progress value this indicator spins indefinitely; it is drawn in primary colour
        // on the raised track.
        CircularProgressIndicator(color = DsTextPrimary, trackColor = DsRaised)
        Spacer(Modifier.height(12.dp))
        Text(text, color = DsTextSecondary, fontSize = 13.sp)
    }
}

/**
 * A row-sized loading line for use inside a list, unlike DsLoading, which fills the whole area.
 */
@Composable
fun InlineLoadingState(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is shrunk to 18dp with a 2dp stroke so it sits level with the 13sp text
        // beside it.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = DsTextPrimary, strokeWidth = 2.dp, trackColor = DsRaised)
        Spacer(Modifier.width(10.dp))
        Text(text, color = DsTextSecondary, fontSize = 13.sp)
    }
}

/** The symbol's initial in a circle; no image library is present, so imageUrl is not loaded. */
@Composable
fun DsTokenAvatar(@Suppress("UNUSED_PARAMETER") imageUrl: String?, symbol: String, size: Int) {
    // Modifier order matters here: clip comes before background so the fill stays inside the
    // circle, and the border is then drawn along that same circle.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(DsRaised)
            .border(1.dp, DsBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Uses the first letter or digit of the symbol, in upper case, so "$wif" gives "W". An
        // empty symbol, or one with no letter or digit, gives "?". The font is 40% of size, so 48
        // gives 19.2sp.
        Text(
            text = symbol.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?",
            color = DsTextPrimary,
            fontSize = (size * 0.4f).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun DsChangeText(pct: Double?) {
    // A null change draws nothing at all, so no empty Text takes up space.
    if (pct == null) return
    // Zero counts as a rise, so 0.0 shows "+0.0%" in the positive colour. A small fall such as
    // -0.04 prints "-0.0%" and is shown in the negative colour.
    Text(
        text = formatChangePercent(pct).orEmpty(),
        color = if (pct >= 0.0) DsPositive else DsNegative,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * A pill label. When urgent it has a 14% risk-red fill with red text and border; otherwise it is a
 * raised grey. The description gives screen readers words for glyph labels such as "MINT ✗".
 */
@Composable
fun DsStampChip(text: String, urgent: Boolean, contentDescription: String) {
    Surface(
        // `this.` is needed: the bare name would be the `contentDescription` parameter.
        modifier = Modifier.semantics { this.contentDescription = contentDescription },
        shape = RoundedCornerShape(999.dp),
        color = if (urgent) DsRiskRed.copy(alpha = 0.14f) else DsRaised,
        contentColor = if (urgent) DsRiskRed else DsTextSecondary,
        border = BorderStroke(1.dp, if (urgent) DsRiskRed else DsBorder),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** "1,234 holders · Liq $56.7K", with "n/a" for an unknown value. */
@Composable
fun DsHolderLiqLine(holderCount: Int?, liquidity: Double?) {
    // Locale.US keeps the comma grouping whatever the device locale, so 1234 gives "1,234"; the
    // liquidity goes through formatCurrency, so 56700.0 gives "$56.7K".
    val holders = holderCount?.let { String.format(Locale.US, "%,d", it) } ?: "n/a"
    val liq = liquidity?.let { formatCurrency(it) } ?: "n/a"
    Text("$holders holders · Liq $liq", color = DsTextSecondary, fontSize = 12.sp)
}

/**
 * A filled star when starred and an outline star otherwise; the description names the action a tap
 * will take, not the current state.
 */
@Composable
fun DsStarToggle(starred: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle) {
        Icon(
            imageVector = if (starred) Icons.Filled.Star else Icons.Outlined.StarBorder,
            contentDescription = if (starred) "Unstar" else "Star",
            tint = if (starred) DsTextPrimary else DsTextSecondary,
        )
    }
}

// Merges the card's children into one accessibility node with the given description.
fun Modifier.mergedContentDescription(description: String): Modifier =
    this.then(Modifier.semantics(mergeDescendants = true) { contentDescription = description })

/** A text glyph drawn at icon size. */
@Composable
fun DsGlyphIcon(glyph: String, tint: Color) {
    Text(glyph, color = tint, fontSize = 18.sp)
}

/** A pushed screen: top bar with a back arrow; the system back does the same as the arrow. */
@Composable
fun DsSecondaryScaffold(
    title: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    // While this scaffold is composed, the system back goes to onBack and not to an earlier
    // handler or to the activity's default.
    BackHandler(onBack = onBack)
    // Nothing is placed in the snackbar slot when no host state is passed. content receives the
    // scaffold's inner padding, which the caller must apply so it is not drawn under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = DsBackground,
                    titleContentColor = DsTextPrimary,
                    navigationIconContentColor = DsTextPrimary,
                ),
            )
        },
        snackbarHost = { if (snackbarHostState != null) SnackbarHost(snackbarHostState) },
        containerColor = DsBackground,
        contentColor = DsTextPrimary,
        content = content,
    )
}

/** The wallet connect error note: a risk-red tinted card. */
@Composable
fun DsWalletStateNote(text: String) {
    // Uses the same 14% risk-red fill and red border as an urgent stamp chip, while the text stays
    // in the primary colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = DsRiskRed.copy(alpha = 0.14f)),
        border = BorderStroke(1.dp, DsRiskRed),
    ) {
        Text(text, modifier = Modifier.padding(14.dp), color = DsTextPrimary, fontSize = 13.sp)
    }
}

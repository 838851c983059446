/*
 * Renders a static, scrollable information screen: a secondary scaffold with a back action hosts a
 * lazy column of titled text sections, a set of external link buttons and a closing disclaimer.
 * Every titled section goes through DsAboutSection, so headings and bodies share one style and
 * spacing. The link buttons are built from ABOUT_LINKS in its declared order. Tapping a link hands
 * its address to the system as a view intent, and the screen keeps no state of its own.
 */
package com.norrabex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The context is read once during composition and captured by each click lambda, because
    // LocalContext.current can only be read inside a composable, not from an onClick callback.
    val context = LocalContext.current
    // The scaffold's padding is applied as the list's outer modifier so content is inset by
    // whatever space the scaffold reserves. contentPadding then adds 16dp on each side inside the
    // scrollable area, so that inset scrolls with the content instead of clipping it.
    DsSecondaryScaffold(title = "About & Methodology", onBack = onBack) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp)
        ) {
            // Each block is its own lazy item, so sections are composed only as they scroll into
            // view.
            item {
                DsAboutSection(
                    title = "What this app does",
                    body = "Offline reference for CompTIA, AWS, Azure, Google Cloud, ISC2, and Cisco study. " +
                        "Learn topics, browse vendor reference sheets, take timed mock exams, generate flashcards, " +
                        "and simulate CLI troubleshooting — all locally, no telemetry."
                )
            }
            item {
                DsAboutSection(
                    title = "How your data stays safe",
                    body = "No accounts. No cloud. No analytics SDKs. Your progress, bookmarks, notes, " +
                        "snapshots, and wrong-answer history live in a local Room database on your device. " +
                        "Backups are a JSON export you create and store yourself."
                )
            }
            item {
                DsAboutSection(
                    title = "How content was produced",
                    body = "Quiz questions and reference entries were authored from official vendor documentation, " +
                        "exam objectives, and widely cited study guides. Tricky questions carry explanations you can " +
                        "expand after submitting. Officially licensed questions are marked in Settings; community-verified " +
                        "and official sample questions carry their own badges."
                )
            }
            item {
                DsAboutSection(
                    title = "Your content on this device",
                    body = "Anything you import — PDFs, docx, xlsx, CSV — stays on your device. The app does not " +
                        "send it to NorraBex servers. You remain responsible for rights to any source material you import."
                )
            }
            item {
                DsAboutSection(
                    title = "Links",
                    body = "Policies open in your browser."
                )
                // The buttons share one lazy item with the Links heading, so the heading and its
                // buttons scroll as one unit.
                Column {
                    // Each pair is destructured into a label and an address. With the four entries
                    // of ABOUT_LINKS, this yields four buttons stacked in list order.
                    ABOUT_LINKS.forEach { (label, url) ->
                        TextButton(
                            onClick = {
                                // Failures such as a missing browser are ignored.
                                runCatching {
                                    // Uri.parse does not validate the address. An address no
                                    // installed app can open only surfaces as an exception from
                                    // startActivity, which runCatching swallows.
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    )
                                }
                            }
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    label,
                                    color = DsTextPrimary,
                                    fontSize = 13.sp
                                )
                                // The 6dp gap separates the label from the icon, and the 14dp icon
                                // stays close in height to the 13sp label.
                                Spacer(Modifier.size(6.dp))
                                // The auto-mirrored variant flips horizontally in right-to-left
                                // layouts.
                                Icon(
                                    Icons.AutoMirrored.Filled.OpenInNew,
                                    contentDescription = "Opens in browser",
                                    modifier = Modifier.size(14.dp),
                                    tint = DsTextSecondary
                                )
                            }
                        }
                    }
                }
            }
            item {
                // The disclaimer is a plain Text rather than a section, so it gets no 20dp bottom
                // padding and uses a smaller 12sp/17sp style.
                Text(
                    "Not affiliated with CompTIA, AWS, Microsoft, Google, ISC2, Cisco, " +
                        "or EC-Council. Study aid only — not a substitute for vendor training " +
                        "or official registration sites.",
                    color = DsTextSecondary,
                    style = androidx.compose.ui.text.TextStyle(fontSize = 12.sp, lineHeight = 17.sp)
                )
            }
        }
    }
}

/**
 * Stacks a semibold title over a body in the secondary color, with 6dp between them. The 20dp
 * bottom padding is the only vertical spacing between consecutive sections.
 */
@Composable
private fun DsAboutSection(title: String, body: String) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(bottom = 20.dp)) {
        Text(
            title,
            color = DsTextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            body,
            color = DsTextSecondary,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}

/**
 * These label-to-address pairs are read in order by the Links item, so adding an entry adds one
 * more button with no other change.
 */
private val ABOUT_LINKS: List<Pair<String, String>> = listOf(
    "Dev Sheet website" to "https://site.example",
    "Privacy Policy" to "https://site.example/privacy.html",
    "User Agreement" to "https://site.example/eula.html",
    "IP Declaration" to "https://site.example/ip.html"
)

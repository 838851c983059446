/*
 * Draws the wallet card for the case where no wallet is connected. It shows a label, a headline
 * and a connect button, and the button calls the supplied callback. The button's enabled state
 * comes from WalletState.connecting at each composition. So a caller that sets that flag while its
 * connect runs keeps the button disabled until the flag clears.
 */
package com.norrabex.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Me tab's card while no wallet is connected; its button is disabled while a connect runs.
 */
class WalletConnectRoute(
    private val wallet: WalletState,
    private val onConnect: () -> Unit,
) {
    @Composable
    fun Content() {
        DsSectionCard {
            Text("Wallet", color = DsTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text(
                "No wallet connected",
                color = DsTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            // onConnect is passed through unchanged, and this class never changes the wallet
            // state. The button is only disabled if the caller updates connecting and recomposes
            // with the new state.
            Button(
                onClick = onConnect,
                enabled = !wallet.connecting,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DsTextPrimary,
                    contentColor = DsBackground,
                ),
            ) { Text("Connect wallet") }
        }
    }
}

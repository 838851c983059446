/*
 * On each creation, builds a WalletController bound to this activity and passes it to the Compose
 * root.
 */
package com.norrabex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** The start: creates the wallet controller and shows NorraBexApp. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new controller is made on every onCreate, including when the activity is recreated.
        val walletController = WalletController(this)
        setContent { NorraBexApp(walletController) }
    }
}

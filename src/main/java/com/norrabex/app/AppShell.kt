/*
 * Builds the app's root Compose UI, where NorraBexApp keeps all navigation in local state and
 * shows exactly one full-screen destination, chosen by priority: token detail, about, dev detail,
 * watchlist, and otherwise the tabbed MainShell. Screens navigate only through the lambdas passed
 * down, which set those state variables. openToken also stores the token's dev record in
 * DevExtrasHub, so that DevExtrasHub.onViewDev, whenever it is invoked, can turn that record into
 * a dev detail seed. MainShell draws the title bar and one bottom navigation item per MainTab
 * entry, and it renders the selected tab inside a saveable state provider with one session cache
 * shared across tabs.
 */
package com.norrabex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Maps each tab to its navigation bar icon. The when is an exhaustive expression over the enum
 * with no else, so adding a MainTab entry fails to compile until it gets a branch here and in
 * title().
 */
private fun MainTab.icon(): ImageVector {
    return when (this) {
        MainTab.Launches -> Icons.Outlined.RocketLaunch
        MainTab.Devs -> Icons.Outlined.Fingerprint
        MainTab.Search -> Icons.Outlined.Search
        MainTab.Me -> Icons.Outlined.Person
    }
}

/**
 * Gives the top bar title, which is separate from tab.label shown under the icon. For example,
 * Launches is titled "Dev Sheet" while its navigation item shows its label.
 */
private fun MainTab.title(): String {
    return when (this) {
        MainTab.Launches -> "Dev Sheet"
        MainTab.Devs -> "Dev Board"
        MainTab.Search -> "Search"
        MainTab.Me -> "Me"
    }
}

@Composable
fun NorraBexApp(walletController: WalletController) {
    NorraBexTheme {
        Surface(
            color = DsBackground,
        ) {
                // The wallet is loaded once when this composition is entered, then replaced
                // through onSessionExpired and onWalletChanged. It is plain remember, so it is
                // loaded again after activity recreation.
                var wallet by remember { mutableStateOf(walletController.load()) }
                // Only the selected tab uses rememberSaveable, so it survives recreation, while
                // the overlay flags below reset and the app returns to MainShell.
                var selectedTab by rememberSaveable { mutableStateOf(MainTab.Launches) }
                // A non-null value puts the token detail above every other destination. It is
                // cleared by its back action or by onViewDev.
                var tokenDetail by remember { mutableStateOf<TokenDetail?>(null) }
                var devAddress by remember { mutableStateOf<String?>(null) }
                // Launch/migration seed handed to the dev detail when it is opened.
                var devSeed by remember { mutableStateOf<DevDetailSeed?>(null) }
                var showWatchlist by remember { mutableStateOf(false) }
                var showAbout by remember { mutableStateOf(false) }
                // Created here rather than in MainShell because MainShell leaves the composition
                // whenever an overlay is shown. Holding the state here keeps each tab's saved
                // state across those overlays.
                val tabStateHolder = rememberSaveableStateHolder()
                // Remembered at this level for the same reason, so the same cache instance
                // outlives MainShell being replaced by an overlay.
                val sessionCache = remember { NorraBexSessionCache() }

                // Opens the dev of the hub's current record: builds a seed from its dev address,
                // mints and migrations, and closes the token detail.
                DevExtrasHub.onViewDev = {
                    DevExtrasHub.record?.let { record ->
                        devSeed = DevDetailSeed(
                            devAddress = record.devAddress,
                            lifetimeMints = record.devMints,
                            lifetimeMigrations = record.devMigrations,
                        )
                        // Setting the address is what makes the dev detail branch eligible.
                        devAddress = record.devAddress
                        // Clearing the token is required because the token detail branch is
                        // checked first, and without this the dev detail would stay hidden beneath
                        // it.
                        tokenDetail = null
                    }
                }
                // Stores the token's dev record in the hub and opens the token detail.
                val openToken: (TokenDetail, DevExtrasData?) -> Unit = { detail, dev ->
                    DevExtrasHub.record = dev
                    tokenDetail = detail
                }
                // A dev opens with its seed already set.
                val openDev: (String, DevDetailSeed) -> Unit = { address, seed ->
                    devSeed = seed
                    devAddress = address
                }

                when {
                    // The branch order is the stacking order, and the first true condition wins.
                    // If a dev detail is open and a token is opened from it, both devAddress and
                    // tokenDetail are set, so the token shows; its back clears only tokenDetail,
                    // and the dev detail reappears.
                    tokenDetail != null -> {
                        // The !! is needed because a delegated var cannot be smart-cast after the
                        // null check.
                        val detail = tokenDetail!!
                        TokenDetailRoute(
                            wallet = wallet,
                            walletController = walletController,
                            seed = detail,
                            onBack = { tokenDetail = null },
                            onSessionExpired = { wallet = it },
                        ).Content()
                    }

                    // Opened from Me or from a dev detail, so it covers the dev detail and the
                    // watchlist, and its back returns to them.
                    showAbout -> AboutScreen(onBack = { showAbout = false })

                    // Back clears the seed along with the address, so a later openDev or onViewDev
                    // never reuses a stale seed.
                    devAddress != null -> {
                        DevDetailRoute(
                            address = devAddress!!,
                            seed = devSeed,
                            onBack = {
                                devAddress = null
                                devSeed = null
                            },
                            onOpenToken = openToken,
                            onOpenAbout = { showAbout = true },
                        ).Content()
                    }

                    // The watchlist sits below the dev and token branches, so a token opened from
                    // it covers it and its back returns to the watchlist.
                    showWatchlist -> WatchlistScreen(
                        onBack = { showWatchlist = false },
                        onOpenToken = openToken,
                    )

                    else -> MainShell(
                        selectedTab = selectedTab,
                        onSelectTab = { selectedTab = it },
                        wallet = wallet,
                        walletController = walletController,
                        onWalletChanged = { wallet = it },
                        onOpenToken = openToken,
                        onOpenDev = openDev,
                        onOpenWatchlist = { showWatchlist = true },
                        onOpenAbout = { showAbout = true },
                        tabStateHolder = tabStateHolder,
                        sessionCache = sessionCache,
                    )
                }
            }
        }
}


// Main scaffold: title bar, bottom tab navigation and the selected tab's screen.
@Composable
fun MainShell(
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit,
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    onOpenToken: (TokenDetail, DevExtrasData?) -> Unit,
    onOpenDev: (String, DevDetailSeed) -> Unit,
    onOpenWatchlist: () -> Unit,
    onOpenAbout: () -> Unit,
    tabStateHolder: androidx.compose.runtime.saveable.SaveableStateHolder,
    sessionCache: NorraBexSessionCache,
) {
    // The scaffold, top bar and navigation bar all use DsBackground so the chrome blends with the
    // content.
    Scaffold(
        containerColor = DsBackground,
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = DsBackground,
                ),
                title = {
                    Text(
                        text = selectedTab.title(),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = DsTextPrimary,
                    )
                },
            )
        },
        bottomBar = {
            NavigationBar(
                containerColor = DsBackground,
                tonalElevation = 0.dp,
            ) {
                // Builds one item per enum entry in declaration order, so the bar's order follows
                // the MainTab declaration.
                MainTab.entries.forEach { tab ->
                    val selected = selectedTab == tab
                    // Selection comes only from selectedTab, and a click just reports the tab
                    // upward, so NorraBexApp's saveable state decides what shows as selected.
                    NavigationBarItem(
                        selected = selected,
                        onClick = { onSelectTab(tab) },
                        icon = {
                            Icon(
                                imageVector = tab.icon(),
                                contentDescription = tab.label,
                            )
                        },
                        label = {
                            Text(
                                text = tab.label,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                color = if (selected) DsTextPrimary else DsTextSecondary,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = DsTextPrimary,
                            selectedTextColor = DsTextPrimary,
                            indicatorColor = DsRaised,
                            unselectedIconColor = DsTextSecondary,
                            unselectedTextColor = DsTextSecondary,
                        ),
                    )
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
        ) {
            // Keeps each tab's saved state, keyed by the tab name, while switching tabs.
            tabStateHolder.SaveableStateProvider(selectedTab.name) {
                // Shows only the tab whose key is active in the state holder.
                when (selectedTab) {
                    // Screens are constructed during composition and drawn with Content().
                    // Launches, Devs and Search all receive the same sessionCache instance created
                    // in NorraBexApp.
                    MainTab.Launches -> {
                        LaunchTabScreen(
                            onOpenToken = onOpenToken,
                            cache = sessionCache,
                        ).Content()
                    }

                    // Devs opens a dev through openDev, which sets the seed before the address, so
                    // DevDetailRoute receives its seed when it first shows.
                    MainTab.Devs -> {
                        DevBoardTabScreen(
                            onOpenDev = onOpenDev,
                            cache = sessionCache,
                        ).Content()
                    }

                    // Search opens tokens through the same openToken as Launches and the
                    // watchlist, so each of them stores the dev record in DevExtrasHub before
                    // showing the token.
                    MainTab.Search -> {
                        SearchTabScreen(onOpenToken = onOpenToken, cache = sessionCache).Content()
                    }

                    // Me receives the wallet and reports changes through onWalletChanged, which
                    // updates NorraBexApp's wallet state. The new state then comes back down as
                    // this wallet parameter and is also passed to the token detail.
                    MainTab.Me -> {
                        MeTabScreen(
                            wallet = wallet,
                            walletController = walletController,
                            onWalletChanged = onWalletChanged,
                            onOpenWatchlist = onOpenWatchlist,
                            onOpenAbout = onOpenAbout,
                        ).Content()
                    }
                }
            }
        }
    }
}

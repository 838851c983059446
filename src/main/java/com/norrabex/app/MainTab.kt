/*
 * Four tabs, each with a display label that matches its constant name.
 */
package com.norrabex.app

enum class MainTab(val label: String) {
  Launches("Launches"),
  Devs("Devs"),
  Search("Search"),
  Me("Me"),
}

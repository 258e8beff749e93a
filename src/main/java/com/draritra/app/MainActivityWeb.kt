package com.draritra.app

// TODO(J20): the web modal issue writes this.
fun MainActivity.Companion.handleExternalOrPopupUrl(activity: MainActivity, url: String): Boolean = false

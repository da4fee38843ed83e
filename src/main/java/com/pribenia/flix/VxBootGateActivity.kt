package com.pribenia.flix

/**
 * Restart target (language change, safe back navigation): routes like the launcher screen, and
 * hands its extras (start_section, selected_tab…) on to home.
 */
class VxBootGateActivity : InitialSplashActivity()

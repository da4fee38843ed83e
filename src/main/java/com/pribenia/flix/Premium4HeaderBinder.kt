/*
 * Shows and wires the shared premium4 header and side menu of an activity, and hides the header
 * when that theme mode is off. `bind` is the single entry point. It looks up each view by id and
 * skips any that is missing. It attaches click handlers that mostly go through `open` to start the
 * target screen, then restyles each menu row with an icon and label. The expiry label comes from
 * `resolveExpiryText`, which feeds `formatExpiryDate`. Nothing is stored between calls: every
 * `bind` rereads preferences and replaces the listeners.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import java.text.SimpleDateFormat
import java.util.Locale

object Premium4HeaderBinder {

    /**
     * Each value is a destination that `open` resolves. The content sections share one panel
     * activity, and the others map to their own screens or to a logout.
     */
    enum class Section {
        EXPLORE, CHANNELS, MOVIES, SERIES, KIDS, ANIME, NOVELAS, GAMES, SPORTS, RENEW
    }

    fun bind(activity: Activity, selected: Section) {
        // Activities whose layout lacks the header container return here untouched.
        val header = activity.findViewById<View>(R.id.premium4HeaderContainer) ?: return
        if (!ThemeModeResolver.isPremium4(activity)) {
            header.visibility = View.GONE
            return
        }

        header.visibility = View.VISIBLE

        activity.findViewById<ImageView>(R.id.premium4HeaderLogo)?.apply {
            // A logo failure is swallowed so the remaining header views still get bound.
            try {
                ApiBranding.loadApiLogo(this)
            } catch (_: Exception) {
            }
            setOnClickListener { open(activity, Section.EXPLORE) }
        }

        activity.findViewById<TextView>(R.id.premium4HeaderExpiry)?.apply {
            text = resolveExpiryText(activity)
        }

        bindActionButton(activity.findViewById(R.id.btnPremium4Update)) { safeRefresh(activity) }
        bindActionButton(activity.findViewById(R.id.btnPremium4RenewTop)) { open(activity, Section.RENEW) }
        bindActionButton(activity.findViewById(R.id.btnPremium4Search)) {
            activity.startActivity(Intent(activity, GoogleTvSearchActivity::class.java))
        }
        // Besides hiding it, the config button is made non-focusable and non-clickable so D-pad
        // navigation cannot land on it.
        activity.findViewById<ImageButton>(R.id.btnPremium4Config)?.apply {
            visibility = View.GONE
            isFocusable = false
            isClickable = false
            setOnClickListener(null)
        }
        bindActionButton(activity.findViewById(R.id.btnPremium4Logout)) {
            // Credentials are cleared first, and only the callback finishes the affine activities
            // and starts the login screen.
            MacPanelSync.clearPanelCredentialsOnLogout(activity) {
                activity.finishAffinity()
                activity.startActivity(Intent(activity, LoginActivity::class.java))
            }
        }

        bindButton(activity, R.id.premium4BtnExplore, Section.EXPLORE, selected)
        bindButton(activity, R.id.premium4BtnChannels, Section.CHANNELS, selected)
        bindButton(activity, R.id.premium4BtnMovies, Section.MOVIES, selected)
        bindButton(activity, R.id.premium4BtnSeries, Section.SERIES, selected)
        bindButton(activity, R.id.premium4BtnKids, Section.KIDS, selected)
        bindButton(activity, R.id.premium4BtnAnime, Section.ANIME, selected)
        bindButton(activity, R.id.premium4BtnNovelas, Section.NOVELAS, selected)
        bindButton(activity, R.id.premium4BtnSports, Section.SPORTS, selected)
        bindButton(activity, R.id.premium4BtnRenew, Section.RENEW, selected)

        activity.findViewById<Button>(R.id.premium4BtnSettings)?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                activity.startActivity(Intent(activity, GoogleTvSettingsActivity::class.java))
            }
        }

        // Runs after `bindButton`, so this label, icon and size overwrite whatever the layout set.
        // The same label also serves as the accessibility description.
        decorateMenuButton(activity.findViewById(R.id.premium4BtnExplore), R.drawable.ic_svg_home_start, "Início", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnChannels), R.drawable.ic_svg_channels_start, "Canais", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnMovies), R.drawable.ic_svg_movies_start, "Filmes", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnSeries), R.drawable.ic_svg_series_start, "Séries", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnKids), R.drawable.ic_svg_kids_start, "Kids", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnAnime), R.drawable.ic_svg_anime_start, "Animes", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnNovelas), R.drawable.ic_svg_novelas_start, "Novelas", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnGames), R.drawable.ic_svg_games_start, "Jogos Retro", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnSettings), R.drawable.ic_menu_config, "Configurações", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnRenew), R.drawable.ic_svg_renew_start, "Renovar", 20, 20)
    }

    /**
     * Each source is read in its own try, so a failure leaves an empty string and the other source
     * or the "--" placeholder takes over. Example: a cached "Vence em 2026-12-17" becomes
     * "2026-12-17" before formatting.
     */
    private fun resolveExpiryText(activity: Activity): String {
        var saved = ""
        try {
            saved = AuthSessionManager.getSavedCredentials(activity).vencimento
        } catch (_: Exception) {
        }

        var cached = ""
        try {
            cached = activity
                .getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
                .getString(KEY_USER_VENCIMENTO_TEXT, "") ?: ""
        } catch (_: Exception) {
        }

        // Saved credentials win; the cached home text is only a fallback.
        var raw = if (saved.isNotBlank()) saved else cached
        // Matching ignores case, so "VENCE: 17/12/2026" is also reduced to "17/12/2026".
        raw = raw
            .replace("Vencimento da conta:", "", ignoreCase = true)
            .replace("Vence em", "", ignoreCase = true)
            .replace("Vence:", "", ignoreCase = true)
            .trim()
        return formatExpiryDate(raw)
    }

    private fun formatExpiryDate(raw: String): String {
        val clean = raw.trim()
        // Blank input and the dash placeholders all normalize to "--".
        if (clean.isBlank() || clean == "--" || clean == "-") return "--"

        // Tried before the format list: a day-month-year run that is not part of a longer number
        // (so not the "26-12-17" inside "2026-12-17", which the format list reads). The order is
        // read as day first, e.g. "5-3-24" becomes "05/03/2024".
        val simpleDate = Regex("""(?<!\d)(\d{1,2})[\-/](\d{1,2})[\-/](\d{2,4})(?!\d)""").find(clean)
        if (simpleDate != null) {
            val day = simpleDate.groupValues[1].padStart(2, '0')
            val month = simpleDate.groupValues[2].padStart(2, '0')
            val rawYear = simpleDate.groupValues[3]
            // Only a two-digit year gets the "20" prefix, so "24" becomes "2024". Three- and
            // four-digit years are kept as typed.
            val year = if (rawYear.length == 2) "20$rawYear" else rawYear
            return "$day/$month/$year"
        }

        // These are tried in order and the first successful parse wins. Example: "2026-12-17
        // 08:30:00" skips the regex because "26" is preceded by a digit, then matches the first
        // pattern and returns "17/12/2026". A bare "2026-12-17" fails the two time-bearing
        // patterns and matches "yyyy-MM-dd".
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "MM/dd/yyyy hh:mm a",
            "MM/dd/yyyy HH:mm",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm",
            "dd/MM/yyyy"
        )
        for (format in formats) {
            try {
                // A null result or a ParseException both move on to the next pattern.
                val parsed = SimpleDateFormat(format, Locale.getDefault()).parse(clean) ?: continue
                return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(parsed)
            } catch (_: Exception) {
            }
        }

        // Text no pattern understands is shown as its first ten characters.
        return clean.take(10)
    }

    /**
     * Selection, activation, press state and tag are all reset on every bind, so state from an
     * earlier bind or layout default does not carry over. On API 26+ the system focus highlight is
     * turned off, leaving focus feedback to the row background.
     */
    private fun bindButton(activity: Activity, id: Int, section: Section, selected: Section) {
        activity.findViewById<Button>(id)?.apply {
            tag = null
            isAllCaps = false
            try {
                setBackgroundResource(R.drawable.bg_premium4_menu_row)
            } catch (_: Exception) {
            }
            isSelected = false
            isActivated = false
            isPressed = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    defaultFocusHighlightEnabled = false
                } catch (_: Exception) {
                }
            }
            setOnClickListener { open(activity, section) }
        }
    }

    /**
     * A null button is ignored. Otherwise it gets the header icon background and the given action
     * as its click handler.
     */
    private fun bindActionButton(button: ImageButton?, action: () -> Unit) {
        button?.apply {
            tag = null
            try {
                setBackgroundResource(R.drawable.bg_premium4_header_icon_focus)
            } catch (_: Exception) {
            }
            setOnClickListener { action() }
        }
    }

    private fun decorateMenuButton(
        button: Button?,
        drawableRes: Int,
        contentDesc: String,
        iconWidthDp: Int,
        iconHeightDp: Int
    ) {
        if (button == null) return
        button.contentDescription = contentDesc

        // `mutate()` gives this button its own drawable state. Explicit bounds are required
        // because `setCompoundDrawablesRelative` uses the drawable's bounds rather than its
        // intrinsic size, and the icon goes on the start side.
        val drawable = AppCompatResources.getDrawable(button.context, drawableRes)?.mutate()
        if (drawable != null) {
            drawable.setBounds(0, 0, button.dp(iconWidthDp), button.dp(iconHeightDp))
            button.setCompoundDrawablesRelative(drawable, null, null, null)
            button.compoundDrawablePadding = button.dp(10)
        }

        button.text = contentDesc
        button.gravity = Gravity.CENTER_VERTICAL
        button.includeFontPadding = false
        // The TextView minimum and the View minimum are separate values, so both are cleared and
        // both heights set to 40dp.
        button.minWidth = 0
        button.minimumWidth = 0
        button.minHeight = button.dp(40)
        button.minimumHeight = button.dp(40)
        button.setPadding(button.dp(14), 0, button.dp(10), 0)
    }

    /**
     * The scaled value is truncated, e.g. 20dp at density 2.625 gives 52.5, which becomes 52px.
     */
    private fun View.dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * If `recreate()` throws, the activity is finished and restarted with its own launch intent.
     */
    private fun safeRefresh(activity: Activity) {
        try {
            activity.recreate()
        } catch (_: Exception) {
            val intent = activity.intent
            activity.finish()
            activity.startActivity(intent)
        }
    }

    /**
     * Every branch starts a new screen or forces a logout without finishing the current activity.
     * The seven content sections open the panel activity with a "start_section" extra, and EXPLORE
     * falls to the else branch as "home".
     */
    private fun open(activity: Activity, section: Section) {
        when (section) {
            Section.CHANNELS,
            Section.MOVIES,
            Section.SERIES,
            Section.KIDS,
            Section.ANIME,
            Section.NOVELAS,
            Section.EXPLORE -> {
                val start = when (section) {
                    Section.CHANNELS -> "channels"
                    Section.MOVIES -> "movies"
                    Section.SERIES -> "series"
                    Section.KIDS -> "kids"
                    Section.ANIME -> "anime"
                    Section.NOVELAS -> "novelas"
                    else -> "home"
                }
                activity.startActivity(
                    Intent(activity, VxCorePanelActivity::class.java).putExtra("start_section", start)
                )
            }

            Section.GAMES -> activity.startActivity(Intent(activity, TFA17::class.java))
            Section.SPORTS -> activity.startActivity(Intent(activity, ClassificacaoActivity::class.java))
            Section.RENEW -> MacPanelSync.forcarLogout(activity, "Faça login para renovar seu acesso.", true)
        }
    }

    /**
     * Preference file and key holding the cached expiry text used as a fallback by
     * `resolveExpiryText`.
     */
    private const val PREF_HOME = "home_cache"
    private const val KEY_USER_VENCIMENTO_TEXT = "user_vencimento_text"
}

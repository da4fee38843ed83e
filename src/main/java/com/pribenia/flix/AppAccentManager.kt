/*
 * Holds one colour palette for the app's UI, loads it from shared preferences with hard-coded
 * fallbacks, and paints views with it. applyToActivity is the entry point. It first paints the
 * activity's view tree from the cached or stored palette, then fetches a palette on a background
 * thread, persists it and repaints on the main thread. applyRecursive picks a style for each view
 * from the text of its tag, and the public helpers build GradientDrawable backgrounds for borders,
 * pills, cards, tabs, nav buttons and progress bars on demand. cachedPalette is the shared state:
 * the first getPalette call fills it and savePalette replaces it.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread
import kotlin.math.roundToInt

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * A singleton with no per-activity state; every method reads colours through getPalette, so all of
 * them see a palette once savePalette swaps it.
 */
object AppAccentManager {

    /**
     * Preference file name; savePalette writes under the keys below and getPalette reads the same
     * keys back, one key per Palette field.
     */
    private const val PREFS = "app_theme_remote"
    private const val KEY_ACCENT = "accent_color"
    private const val KEY_BORDER = "border_color"
    private const val KEY_BUTTON = "button_color"
    private const val KEY_FOCUS = "focus_color"
    private const val KEY_TEXT_ON_ACCENT = "text_on_accent"
    private const val KEY_BUTTON_OPACITY = "button_opacity"
    private const val KEY_BUTTON_PRESSED_OPACITY = "button_pressed_opacity"
    private const val KEY_BUTTON_PILL_OPACITY = "button_pill_opacity"
    private const val KEY_BUTTON_TRANSPARENCY_MODE = "button_transparency_mode"

    /**
     * Defaults serve twice: when a stored or received colour is missing or malformed, and as the
     * fallback argument to parseColorSafe in the colour getters.
     */
    private const val DEFAULT_ACCENT_HEX = "#E53935"
    private const val DEFAULT_BORDER_HEX = "#33FFFFFF"
    private const val DEFAULT_BUTTON_HEX = "#9E9E9E"
    private const val DEFAULT_FOCUS_HEX = "#FFFFFF"
    private const val DEFAULT_TEXT_ON_ACCENT_HEX = "#FFFFFF"
    /**
     * Opacities are percentages in 0..100; withOpacityPercent turns them into alpha 0..255, so 55
     * becomes 140 and 70 becomes 179.
     */
    private const val DEFAULT_BUTTON_OPACITY_PERCENT = 55
    private const val DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT = 70
    private const val DEFAULT_BUTTON_PILL_OPACITY_PERCENT = 50
    /**
     * readMode and normalizeMode accept only "fraco", "medio" and "forte"; any other value
     * collapses to this one.
     */
    private const val DEFAULT_BUTTON_TRANSPARENCY_MODE = "medio"

    /**
     * Built on first use by fetchRemotePalette; the timeouts bound how long the "accent-remote"
     * thread can block on a stalled connection.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Colours are kept as hex strings and opacities as percentages; they are turned into ARGB ints
     * only when a view is painted, so each use goes through parseColorSafe.
     */
    data class Palette(
        val accentHex: String,
        val borderHex: String,
        val buttonHex: String,
        val focusHex: String,
        val textOnAccentHex: String,
        val buttonOpacityPercent: Int,
        val buttonPressedOpacityPercent: Int,
        val buttonPillOpacityPercent: Int,
        val buttonTransparencyMode: String
    )

    /**
     * Volatile so that a palette stored by savePalette on the background thread is seen by
     * main-thread readers without locking.
     */
    @Volatile
    private var cachedPalette: Palette? = null

    fun getPalette(context: Context): Palette {
        // After the first load, preferences are not read again; only savePalette changes what
        // every getter returns.
        cachedPalette?.let { return it }

        // Uses the application context, so the preference handle does not depend on the activity
        // passed in.
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val palette = Palette(
            accentHex = readString(prefs, KEY_ACCENT, DEFAULT_ACCENT_HEX),
            borderHex = readString(prefs, KEY_BORDER, DEFAULT_BORDER_HEX),
            buttonHex = readString(prefs, KEY_BUTTON, DEFAULT_BUTTON_HEX),
            focusHex = readString(prefs, KEY_FOCUS, DEFAULT_FOCUS_HEX),
            textOnAccentHex = readString(prefs, KEY_TEXT_ON_ACCENT, DEFAULT_TEXT_ON_ACCENT_HEX),
            buttonOpacityPercent = readOpacity(prefs, KEY_BUTTON_OPACITY, DEFAULT_BUTTON_OPACITY_PERCENT),
            buttonPressedOpacityPercent = readOpacity(prefs, KEY_BUTTON_PRESSED_OPACITY, DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT),
            buttonPillOpacityPercent = readOpacity(prefs, KEY_BUTTON_PILL_OPACITY, DEFAULT_BUTTON_PILL_OPACITY_PERCENT),
            buttonTransparencyMode = readMode(prefs)
        )
        cachedPalette = palette
        return palette
    }

    /**
     * A stored value that fails isValidHex (missing, blank or of the wrong length) gives the
     * fallback. A valid value is returned trimmed but not normalized, so "abc" stays "abc" and
     * parseColorSafe expands it later.
     */
    private fun readString(prefs: android.content.SharedPreferences, key: String, fallback: String): String {
        val value = prefs.getString(key, null)?.trim().orEmpty()
        return if (isValidHex(value)) value else fallback
    }

    private fun readOpacity(prefs: android.content.SharedPreferences, key: String, fallback: Int): Int {
        // Clamps out-of-range stored numbers, so 130 reads as 100 and -5 reads as 0.
        return prefs.getInt(key, fallback).coerceIn(0, 100)
    }

    private fun readMode(prefs: android.content.SharedPreferences): String {
        // The match is trimmed and case-insensitive, and the value is read a second time to return
        // it lowercased: " Forte " gives "forte", while blank or unknown text gives "medio".
        return when (prefs.getString(KEY_BUTTON_TRANSPARENCY_MODE, DEFAULT_BUTTON_TRANSPARENCY_MODE)?.trim().orEmpty().lowercase()) {
            "fraco", "medio", "forte" -> prefs.getString(KEY_BUTTON_TRANSPARENCY_MODE, DEFAULT_BUTTON_TRANSPARENCY_MODE)!!.trim().lowercase()
            else -> DEFAULT_BUTTON_TRANSPARENCY_MODE
        }
    }

    /**
     * The hex getters return the palette strings as stored; the Color getters below parse them
     * into ints, each with its own field default as fallback.
     */
    fun getAccentHex(context: Context): String = getPalette(context).accentHex

    fun getBorderHex(context: Context): String = getPalette(context).borderHex

    fun getButtonHex(context: Context): String = getPalette(context).buttonHex

    fun getFocusHex(context: Context): String = getPalette(context).focusHex

    fun getTextOnAccentHex(context: Context): String = getPalette(context).textOnAccentHex

    fun getAccentColor(context: Context): Int = parseColorSafe(getAccentHex(context), DEFAULT_ACCENT_HEX)

    fun getBorderColor(context: Context): Int = parseColorSafe(getBorderHex(context), DEFAULT_BORDER_HEX)

    /**
     * Same value as getBorderColor; both read the single border colour of the palette.
     */
    fun getBorderColorPrimary(context: Context): Int = getBorderColor(context)

    fun getButtonColor(context: Context): Int = parseColorSafe(getButtonHex(context), DEFAULT_BUTTON_HEX)

    fun getFocusColor(context: Context): Int = parseColorSafe(getFocusHex(context), DEFAULT_FOCUS_HEX)

    fun getTextOnAccentColor(context: Context): Int = parseColorSafe(getTextOnAccentHex(context), DEFAULT_TEXT_ON_ACCENT_HEX)

    /**
     * Rounds to the nearest pixel: 3 dp at density 2.625 is 7.875, which gives 8 px.
     */
    fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Call from the main thread, because the first paint touches views directly. Each call with
     * refreshRemote left true starts a new network thread.
     */
    fun applyToActivity(activity: Activity, refreshRemote: Boolean = true) {
        // Any exception here is swallowed, so painting still happens. It runs before the fetch
        // thread, which asks VxEndpointRuntime for the theme route.
        try { VxEndpointRuntime.init(activity.applicationContext) } catch (_: Exception) {}

        // Paints at once from the cached or stored palette, so the screen is coloured before any
        // network reply arrives.
        applyNow(activity, getPalette(activity))

        if (!refreshRemote) return

        // A blocking OkHttp call has to stay off the main thread. When the fetch fails or yields
        // no palette, the thread just ends and the current colours stay.
        thread(name = "accent-remote") {
            val palette = fetchRemotePalette() ?: return@thread
            // Saving first also replaces cachedPalette, so helpers that read getBorderColor during
            // the repaint see the new colours, not the old ones.
            savePalette(activity, palette)
            // Views may only be changed on the main thread, so the repaint is posted to the main
            // looper.
            Handler(Looper.getMainLooper()).post {
                applyNow(activity, palette)
            }
        }
    }

    fun tintAccentBackground(view: View?, context: Context) {
        if (view == null) return
        tintAccentBackground(view, getAccentColor(context))
    }

    /**
     * First tries to recolour GradientDrawable layers in place. Only when none is found does it
     * tint a wrapped copy and install that as the new background.
     */
    fun tintAccentBackground(view: View?, color: Int) {
        if (view == null) return
        val background = view.background ?: return
        // applyFill changed the drawable's own colour, so only a redraw is needed and the
        // background object is kept.
        if (applyFill(background, color)) {
            view.invalidate()
            return
        }

        // If mutating, wrapping or tinting throws, the background stays as it was.
        try {
            // Mutating first keeps the tint from spreading to other views that share the same
            // drawable state loaded from a resource.
            val mutable = background.mutate()
            val wrapped = DrawableCompat.wrap(mutable)
            DrawableCompat.setTint(wrapped, color)
            view.background = wrapped
        } catch (_: Exception) {
        }
    }

    /**
     * widthDp is converted here, so applyStroke receives pixels. Only GradientDrawable layers get
     * the stroke; other backgrounds stay unchanged but are still invalidated.
     */
    fun tintStroke(view: View?, color: Int, widthDp: Int = 3) {
        if (view == null) return
        val background = view.background ?: return
        applyStroke(background, color, dp(view.context, widthDp))
        view.invalidate()
    }

    /**
     * The three wrappers differ only in source colour and default width: accent and focus use 3
     * dp, border uses 2 dp.
     */
    fun tintAccentStroke(view: View?, context: Context, widthDp: Int = 3) {
        tintStroke(view, getAccentColor(context), widthDp)
    }

    fun tintFocusStroke(view: View?, context: Context, widthDp: Int = 3) {
        tintStroke(view, getFocusColor(context), widthDp)
    }

    fun tintBorderStroke(view: View?, context: Context, widthDp: Int = 2) {
        tintStroke(view, getBorderColor(context), widthDp)
    }

    /**
     * Returns a new drawable on each call. Radius and stroke width are given in dp and converted
     * with dp() for the context's density.
     */
    fun createBorderDrawable(
        context: Context,
        fillColor: Int,
        strokeColor: Int,
        radiusDp: Int,
        strokeWidthDp: Int
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(fillColor)
            setStroke(dp(context, strokeWidthDp), strokeColor)
        }
    }

    /**
     * The default colours are read from the palette at call time. Both drawables are built once
     * and then swapped by the listener, which replaces any focus listener the view already had.
     */
    fun applyFocusBorder(
        view: View?,
        context: Context,
        fillColor: Int = Color.TRANSPARENT,
        normalStrokeColor: Int = getBorderColor(context),
        focusedStrokeColor: Int = getFocusColor(context),
        radiusDp: Int = 14,
        normalStrokeWidthDp: Int = 1,
        focusedStrokeWidthDp: Int = 3
    ) {
        if (view == null) return

        val normal = createBorderDrawable(
            context = context,
            fillColor = fillColor,
            strokeColor = normalStrokeColor,
            radiusDp = radiusDp,
            strokeWidthDp = normalStrokeWidthDp
        )

        val focused = createBorderDrawable(
            context = context,
            fillColor = fillColor,
            strokeColor = focusedStrokeColor,
            radiusDp = radiusDp,
            strokeWidthDp = focusedStrokeWidthDp
        )

        // A focus listener only fires on later changes, so the current focus state is applied here
        // first.
        view.background = if (view.hasFocus()) focused else normal
        view.setOnFocusChangeListener { target, hasFocus ->
            target.background = if (hasFocus) focused else normal
        }
    }


    /**
     * Opacity is clamped and converted to alpha: the default 50 gives 127.5, which rounds to 128.
     * The focused fill is lightened 12% toward white at the same alpha, so a channel of 100
     * becomes 119.
     */
    fun createThemedPillDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 14,
        normalStrokeWidthDp: Int = 1,
        focusedStrokeWidthDp: Int = 2,
        fillAlphaPercent: Int = getPalette(context).buttonPillOpacityPercent,
        focusedFillLighten: Float = 0.12f,
        borderColorOverride: Int? = null,
        fillColorOverride: Int? = null
    ): GradientDrawable {
        // The override arguments take precedence over the palette's button and border colours.
        val baseColor = fillColorOverride ?: getButtonColor(context)
        val fillAlpha = (fillAlphaPercent.coerceIn(0, 100) / 100f * 255f).roundToInt()
        val normalFill = withAlpha(baseColor, fillAlpha)
        val focusedFill = withAlpha(lighten(baseColor, focusedFillLighten), fillAlpha)
        val strokeColor = borderColorOverride ?: getBorderColor(context)

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(if (hasFocus) focusedFill else normalFill)
            setStroke(
                dp(context, if (hasFocus) focusedStrokeWidthDp else normalStrokeWidthDp),
                strokeColor
            )
        }
    }

    /**
     * Unfocused, the drawable is fully transparent with a zero-width stroke, so nothing shows
     * until the view gains focus.
     */
    fun createFocusOnlyBorderDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 18,
        focusedStrokeWidthDp: Int = 3,
        strokeColor: Int = getBorderColor(context)
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(
                if (hasFocus) dp(context, focusedStrokeWidthDp) else 0,
                if (hasFocus) strokeColor else Color.TRANSPARENT
            )
        }
    }

    /**
     * The fill is drawn in both states; only the stroke depends on focus, using the palette's
     * focus colour by default.
     */
    fun createPlayerControlDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 18,
        focusedStrokeWidthDp: Int = 3,
        fillColor: Int = Color.argb(235, 18, 18, 18),
        focusedStrokeColor: Int = getFocusColor(context)
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(fillColor)
            if (hasFocus) {
                setStroke(dp(context, focusedStrokeWidthDp), focusedStrokeColor)
            } else {
                setStroke(0, Color.TRANSPARENT)
            }
        }
    }

    /**
     * Builds a new drawable on every focus change instead of keeping two, and replaces any
     * existing focus listener.
     */
    fun applyConfigButtonStyle(view: View?, context: Context) {
        if (view == null) return
        view.background = createPlayerControlDrawable(context, view.hasFocus())
        view.setOnFocusChangeListener { target, hasFocus ->
            target.background = createPlayerControlDrawable(context, hasFocus)
        }
    }

    /**
     * The focused card adds 8 opacity points, capped at 100, and lightens 10%. With the default
     * 12%, the normal alpha is 31 and the focused alpha is 20% of 255, which is 51. The focus
     * stroke uses the accent colour at a fixed 3 dp.
     */
    fun createPremium4CardDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 16,
        fillAlphaPercent: Int = 12
    ): GradientDrawable {
        val base = getButtonColor(context)
        val normal = withOpacityPercent(base, fillAlphaPercent)
        val focused = withOpacityPercent(lighten(base, 0.10f), (fillAlphaPercent + 8).coerceAtMost(100))
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(if (hasFocus) focused else normal)
            setStroke(
                if (hasFocus) dp(context, 3) else 0,
                if (hasFocus) getAccentColor(context) else Color.TRANSPARENT
            )
        }
    }

    fun applyPremium4CardStyle(view: View?, context: Context) {
        if (view == null) return
        // A radius of 0 gives square corners. The listener also resets scale to 1 on every focus
        // change, undoing any scale set on the view.
        view.background = createPremium4CardDrawable(context, view.hasFocus(), 0)
        view.setOnFocusChangeListener { target, hasFocus ->
            target.background = createPremium4CardDrawable(context, hasFocus, 0)
            target.scaleX = 1f
            target.scaleY = 1f
        }
    }

    /**
     * ProgressBar sets the level of the layer with id progress, and the ClipDrawable shows its
     * fill from the start edge in proportion to that level over the full track.
     */
    fun createAccentProgressDrawable(
        context: Context,
        backgroundColor: Int = Color.parseColor("#22121212"),
        accentColor: Int = getAccentColor(context),
        borderColor: Int = getBorderColor(context)
    ): LayerDrawable {
        // GradientDrawable limits corner radius to half of the shorter side, so 999 dp rounds both
        // ends fully at any bar height.
        val radius = dp(context, 999).toFloat()
        val strokeWidth = dp(context, 1)
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(backgroundColor)
            setStroke(strokeWidth, borderColor)
        }
        val fill = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(accentColor)
        }
        val clipFill = ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)
        return LayerDrawable(arrayOf<Drawable>(bg, clipFill)).apply {
            // Without these ids, ProgressBar cannot find the track and the clipped fill inside the
            // layer list.
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    /**
     * Fill and indeterminate tint use the border colour. The track is the same colour at alpha 95
     * of 255, and the outline is transparent.
     */
    fun tintBorderProgress(progressBar: ProgressBar?, context: Context) {
        if (progressBar == null) return

        val borderColor = getBorderColor(context)
        val trackColor = Color.argb(95, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor))

        // Each step has its own try, so a failure while setting tint lists does not stop the
        // progress drawable from being replaced.
        try {
            progressBar.progressTintList = ColorStateList.valueOf(borderColor)
            progressBar.progressBackgroundTintList = ColorStateList.valueOf(trackColor)
            progressBar.indeterminateTintList = ColorStateList.valueOf(borderColor)
        } catch (_: Exception) {
        }

        try {
            progressBar.progressDrawable = createAccentProgressDrawable(
                context = context,
                backgroundColor = trackColor,
                accentColor = borderColor,
                borderColor = Color.TRANSPARENT
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Draws the accent over a dark track with a border-coloured outline. Every ProgressBar also
     * reaches this method through applyRecursive.
     */
    fun tintProgress(progressBar: ProgressBar?, context: Context) {
        if (progressBar == null) return
        val accent = getAccentColor(context)
        val border = getBorderColor(context)
        try {
            progressBar.progressTintList = ColorStateList.valueOf(accent)
            // Alpha 160 of 255 lets the content behind show through the track tint.
            progressBar.progressBackgroundTintList = ColorStateList.valueOf(Color.argb(160, 18, 18, 18))
            progressBar.indeterminateTintList = ColorStateList.valueOf(accent)
        } catch (_: Exception) {
        }
        try {
            progressBar.progressDrawable = createAccentProgressDrawable(
                context = context,
                backgroundColor = Color.parseColor("#22121212"),
                accentColor = accent,
                borderColor = border
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Pressed uses the pressed opacity, focused uses the normal opacity with the colour lightened
     * 12%, and normal uses plain button opacity. The border comes from the cached palette through
     * getBorderColor, not from the palette argument.
     */
    private fun applyThemedActionButton(view: Button, palette: Palette) {
        val ctx = view.context
        val baseColor = parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX)
        val normalFill = withOpacityPercent(baseColor, palette.buttonOpacityPercent)
        val focusedFill = withOpacityPercent(lighten(baseColor, 0.12f), palette.buttonOpacityPercent)
        val pressedFill = withOpacityPercent(baseColor, palette.buttonPressedOpacityPercent)
        val border = getBorderColor(ctx)
        // A button already laid out at 42 dp or less gets 16 dp corners. Taller buttons, and
        // unmeasured ones with height 0 such as on the first paint before layout, get 22 dp.
        view.background = createStatefulShapeDrawable(
            shape = GradientDrawable.RECTANGLE,
            radiusDp = if (view.height > 0 && view.height <= dp(ctx, 42)) 16 else 22,
            normalFill = normalFill,
            focusedFill = focusedFill,
            pressedFill = pressedFill,
            strokeColor = border,
            normalStrokeWidthDp = 1,
            focusedStrokeWidthDp = 2,
            context = ctx
        )
        // The label takes the textOnAccent colour so it stays readable on the button fill.
        view.setTextColor(parseColorSafe(palette.textOnAccentHex, DEFAULT_TEXT_ON_ACCENT_HEX))
    }

    /**
     * Uses the same fill, focus and pressed rules as the action button, but chooses an oval or a
     * 16 dp rounded rectangle from the declared layout size and tints the icon instead of text.
     */
    private fun applyThemedIconButton(view: ImageButton, palette: Palette) {
        val ctx = view.context
        val baseColor = parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX)
        val normalFill = withOpacityPercent(baseColor, palette.buttonOpacityPercent)
        val focusedFill = withOpacityPercent(lighten(baseColor, 0.12f), palette.buttonOpacityPercent)
        val pressedFill = withOpacityPercent(baseColor, palette.buttonPressedOpacityPercent)
        val border = getBorderColor(ctx)
        val layoutWidth = view.layoutParams?.width ?: 0
        val layoutHeight = view.layoutParams?.height ?: 0
        // Only fixed positive sizes count, because MATCH_PARENT and WRAP_CONTENT are negative
        // constants. For example, 48 by 52 dp is treated as circular, while 48 by 60 dp is not.
        val isCircularByLayout = layoutWidth > 0 && layoutHeight > 0 && kotlin.math.abs(layoutWidth - layoutHeight) <= dp(ctx, 8)
        view.background = createStatefulShapeDrawable(
            shape = if (isCircularByLayout) GradientDrawable.OVAL else GradientDrawable.RECTANGLE,
            radiusDp = if (isCircularByLayout) 999 else 16,
            normalFill = normalFill,
            focusedFill = focusedFill,
            pressedFill = pressedFill,
            strokeColor = border,
            normalStrokeWidthDp = 1,
            focusedStrokeWidthDp = 2,
            context = ctx
        )
        // If setting the icon tint throws, the error is ignored and the icon keeps its previous
        // tint.
        try {
            view.imageTintList = ColorStateList.valueOf(parseColorSafe(palette.textOnAccentHex, DEFAULT_TEXT_ON_ACCENT_HEX))
        } catch (_: Exception) {}
    }

    /**
     * Builds one shape per state from shared stroke settings. Pressed and focused both use the
     * wider focused stroke.
     */
    private fun createStatefulShapeDrawable(
        shape: Int,
        radiusDp: Int,
        normalFill: Int,
        focusedFill: Int,
        pressedFill: Int,
        strokeColor: Int,
        normalStrokeWidthDp: Int,
        focusedStrokeWidthDp: Int,
        context: Context
    ): Drawable {
        fun makeShape(fill: Int, stroke: Int, strokeW: Int): GradientDrawable = GradientDrawable().apply {
            this.shape = shape
            // Corner radius applies only to rectangles; an oval fills its bounds regardless.
            if (shape != GradientDrawable.OVAL) {
                cornerRadius = dp(context, radiusDp).toFloat()
            }
            setColor(fill)
            setStroke(dp(context, strokeW), stroke)
        }
        // StateListDrawable picks the first entry whose states match. Pressed therefore beats
        // focused, and the empty state set added last catches every other state.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), makeShape(pressedFill, strokeColor, focusedStrokeWidthDp))
            addState(intArrayOf(android.R.attr.state_focused), makeShape(focusedFill, strokeColor, focusedStrokeWidthDp))
            addState(intArrayOf(), makeShape(normalFill, strokeColor, normalStrokeWidthDp))
        }
    }

    /**
     * Focus takes precedence over selection. A tab that is neither focused nor selected is fully
     * transparent, and only a focused tab gets the 2 dp accent stroke.
     */
    fun createPremium4TabDrawable(
        context: Context,
        focused: Boolean = false,
        selected: Boolean = false
    ): GradientDrawable {
        val palette = getPalette(context)
        val base = parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX)
        val fill = when {
            // Pressed opacity is clamped to 24..72 here: the default 70 stays 70, while 90 would
            // become 72.
            focused -> withOpacityPercent(lighten(base, 0.10f), palette.buttonPressedOpacityPercent.coerceIn(24, 72))
            selected -> withOpacityPercent(base, palette.buttonOpacityPercent)
            else -> Color.TRANSPARENT
        }
        val stroke = if (focused) {
            parseColorSafe(palette.accentHex, DEFAULT_ACCENT_HEX)
        } else {
            Color.TRANSPARENT
        }
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, 20).toFloat()
            setColor(fill)
            setStroke(if (focused) dp(context, 2) else 0, stroke)
        }
    }


    /**
     * Uses fixed colours, not the palette. The selected flag is captured once, so a later change
     * only shows up through the view's own selected or activated state, which applyNavState reads
     * on each update.
     */
    fun applyPremium4NavButton(button: Button?, context: Context, selected: Boolean = false) {
        if (button == null) return

        // Cores fixas e sem alpha.
        // Fundo com foco: azul claro
        val normalFill = Color.parseColor("#E8F0F7")
        // Fundo selecionado: azul levemente escuro
        val selectedFill = Color.parseColor("#DCE6EE")

        // Desliga o highlight de foco padrao quando a API existe, para nao
        // sobrepor o drawable customizado.
        if (Build.VERSION.SDK_INT >= 26) {
            // If the setter throws on some device, the error is ignored and the default highlight
            // is left on.
            try {
                button.defaultFocusHighlightEnabled = false
            } catch (_: Exception) {
            }
        }

        fun applyState(hasFocus: Boolean) {
            applyNavState(selected, context, normalFill, selectedFill, button, hasFocus)
        }

        // A button that is pressed at setup time is drawn as if it had focus.
        applyState(button.hasFocus() || button.isPressed)

        // Replaces any earlier focus listener on the button, and reads focus from the event
        // instead of from the view.
        button.setOnFocusChangeListener { view, hasFocus ->
            val nav = view as? Button ?: return@setOnFocusChangeListener
            applyNavState(selected, context, normalFill, selectedFill, nav, hasFocus)
        }

        // Touch/click: reaplica o estado visual. Nao consumir o evento para
        // click/foco continuarem funcionando.
        button.setOnTouchListener { view, event ->
            val nav = view as? Button ?: return@setOnTouchListener false
            // ACTION_DOWN shows the focused look at once. After UP or CANCEL, the state is redrawn
            // 90 ms later from the focus the button has by then.
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> applyNavState(selected, context, normalFill, selectedFill, nav, true)
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> nav.postDelayed({
                    applyNavState(selected, context, normalFill, selectedFill, nav, nav.hasFocus())
                }, 90)
            }
            false
        }
    }

    /**
     * Focused wins over active. The parameter named normalFill is the colour for the focused
     * state, and there is never a stroke.
     */
    private fun makeNavDrawable(
        context: Context,
        normalFill: Int,
        selectedFill: Int,
        focused: Boolean,
        active: Boolean
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, 16).toFloat()
            setColor(if (focused) normalFill else if (active) selectedFill else Color.TRANSPARENT)
        }
    }


    /**
     * Clears background tint, foreground, animation and state-list animator so that only the
     * drawable set here decides the look. The button counts as active when the captured flag,
     * isSelected or isActivated is true.
     */
    private fun applyNavState(
        selected: Boolean,
        context: Context,
        normalFill: Int,
        selectedFill: Int,
        nav: Button,
        hasFocus: Boolean
    ) {
        // Remove tintas/estados extras de base para o nosso background controlar a cor.
        try { nav.backgroundTintList = null } catch (_: Exception) {}
        // The try blocks let these calls fail without stopping the rest of the update.
        try { nav.foreground = null } catch (_: Exception) {}
        try { nav.clearAnimation() } catch (_: Exception) {}
        nav.stateListAnimator = null
        nav.isAllCaps = false
        nav.background = makeNavDrawable(context, normalFill, selectedFill, hasFocus, selected || nav.isSelected || nav.isActivated)
        // Dark text goes with the filled states (focused or active) and white text with the
        // transparent one.
        nav.setTextColor(if (hasFocus || selected || nav.isSelected || nav.isActivated) Color.parseColor("#101820") else Color.WHITE)
        nav.scaleX = 1f
        nav.scaleY = 1f
        nav.alpha = 1f
        // Jumps drawables straight to the current state, so no state-change transition is played.
        try { nav.jumpDrawablesToCurrentState() } catch (_: Exception) {}
        nav.invalidate()
    }


    /**
     * The fill and the unfocused stroke are fixed; only the focused 2 dp stroke takes the accent.
     * The two drawables are built once and swapped by the listener.
     */
    fun applyNeutralSearchField(editText: EditText?, context: Context) {
        if (editText == null) return

        val radius = dp(context, 14).toFloat()
        val normalFill = Color.parseColor("#14181F")
        val normalStroke = withOpacityPercent(Color.WHITE, 20)
        val focusStroke = getAccentColor(context)

        val normal = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(normalFill)
            setStroke(dp(context, 1), normalStroke)
        }

        val focused = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(normalFill)
            setStroke(dp(context, 2), focusStroke)
        }

        editText.background = if (editText.hasFocus()) focused else normal
        // If applyNow later walks over this field, applyRecursive sets its background tint to the
        // border colour again, because it tints every EditText.
        try { editText.backgroundTintList = null } catch (_: Exception) {}
        editText.setTextColor(Color.WHITE)
        editText.setHintTextColor(withOpacityPercent(Color.WHITE, 55))
        editText.setOnFocusChangeListener { view, hasFocus ->
            view.background = if (hasFocus) focused else normal
            // Unfocused fields are drawn at 97% alpha.
            view.alpha = if (hasFocus) 1f else 0.97f
        }
    }

    /**
     * A one-shot paint with no focus listener, so the caller must call it again with the new
     * focused flag. The default 8% fill gives alpha 20.
     */
    fun applyAccentOutlineChip(view: View?, context: Context, focused: Boolean = false, solidAlphaPercent: Int = 8) {
        if (view == null) return
        val accent = getAccentColor(context)
        val fill = withOpacityPercent(accent, solidAlphaPercent)
        val stroke = accent
        view.background = createBorderDrawable(
            context = context,
            fillColor = fill,
            strokeColor = stroke,
            radiusDp = 16,
            strokeWidthDp = if (focused) 2 else 1
        )
    }

    /**
     * Keeps RGB and replaces only alpha, clamped to 0..255, so 300 becomes 255.
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        return Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * Converts a percentage to alpha with rounding: 55 gives 140.25, which becomes 140.
     */
    private fun withOpacityPercent(color: Int, percent: Int): Int {
        val alpha = (percent.coerceIn(0, 100) / 100f * 255f).roundToInt()
        return withAlpha(color, alpha)
    }

    /**
     * Moves each channel toward 255 by the given fraction while keeping alpha. An amount of 0.12
     * turns 100 into 118.6, which rounds to 119; 1 or more gives white.
     */
    private fun lighten(color: Int, amount: Float): Int {
        val a = amount.coerceIn(0f, 1f)
        val r = (Color.red(color) + ((255 - Color.red(color)) * a)).roundToInt()
        val g = (Color.green(color) + ((255 - Color.green(color)) * a)).roundToInt()
        val b = (Color.blue(color) + ((255 - Color.blue(color)) * a)).roundToInt()
        return Color.argb(Color.alpha(color), r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))
    }

    /** Colours the screen's views, or those under root (a dialog's window). */
    internal fun applyNow(activity: Activity, palette: Palette, root: View? = activity.window?.decorView?.rootView) {
        // With no root (for example, an activity without a window yet), nothing is painted.
        applyRecursive(root ?: return, palette)
    }

    /**
     * Walks the tree depth-first. The tag checks are exclusive and tried in order, and the
     * type-based tinting below still runs after them.
     */
    private fun applyRecursive(view: View, palette: Palette) {
        // Tags are matched by substring and without regard to case, so other text may share the
        // tag; a view without a tag matches none of the checks.
        val tag = view.tag?.toString()?.trim().orEmpty()

        // ImageButton and Button get stateful themed drawables. Any other view gets its existing
        // background filled with the button colour at button opacity.
        if (tag.contains("accentFill", ignoreCase = true)) {
            when (view) {
                is ImageButton -> applyThemedIconButton(view, palette)
                is Button -> applyThemedActionButton(view, palette)
                else -> tintAccentBackground(view, withOpacityPercent(parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX), palette.buttonOpacityPercent))
            }
        } else if (tag.contains("accentStroke", ignoreCase = true)) {
            // The width is whatever follows the marker: "accentStroke3" gives 3, a bare
            // "accentStroke" gives 2, and text after the number also gives 2.
            val width = tag.substringAfter("accentStroke", "2").toIntOrNull() ?: 2
            // Strokes use the border colour, not the accent, on GradientDrawable layers of the
            // current background.
            applyStroke(view.background, getBorderColor(activityContext(view)), dp(activityContext(view), width))
            view.invalidate()
        } else if (tag.contains("accentText", ignoreCase = true) && view is TextView) {
            // Any TextView qualifies here, so Buttons and EditTexts with this tag get the accent
            // text colour too.
            view.setTextColor(parseColorSafe(palette.accentHex, DEFAULT_ACCENT_HEX))
        } else if (tag.contains("accentProgress", ignoreCase = true) && view is ProgressBar) {
            tintProgress(view, activityContext(view))
        }

        // Runs for every EditText and ProgressBar whatever their tag, so a ProgressBar tagged
        // accentProgress is tinted twice with the same result.
        if (view is EditText) {
            try {
                view.backgroundTintList = ColorStateList.valueOf(getBorderColor(activityContext(view)))
            } catch (_: Exception) {
            }
        } else if (view is ProgressBar) {
            tintProgress(view, activityContext(view))
        }

        // Children are visited after their parent, each with the same palette.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                applyRecursive(view.getChildAt(index), palette)
            }
        }
    }

    private fun activityContext(view: View): Context {
        return view.context
    }

    /**
     * Blocks on the network, so it must run off the main thread. It returns null for a blank
     * route, a non-success status, an unparsable body or any exception.
     */
    internal fun fetchRemotePalette(): Palette? {
        return try {
            // A blank route returns null at once, without building a request.
            val url = VxEndpointRuntime.appRoute("app_theme").ifBlank { return null }
            val request = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "THEFULLTV/Accent")
                .build()

            // use closes the response, and with it the body, on every path, including the early
            // returns inside.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                // A missing body becomes an empty string, which parsePalette rejects.
                val body = response.body?.string()?.trim().orEmpty()
                parsePalette(body)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Accepts either a JSON object or a bare hex string. JSON colours come back normalized; a bare
     * string is stored as received.
     */
    private fun parsePalette(body: String): Palette? {
        if (body.isBlank()) return null

        return try {
            // optString gives an empty string for a missing key, and firstValid skips blank or
            // malformed candidates. For example, {"color":"abc"} gives accent "#AABBCC", and
            // border, button and focus fall back to that accent.
            val root = JSONObject(body)
            val accent = firstValid(
                root.optString("accent_color"),
                root.optString("app_color"),
                root.optString("color"),
                DEFAULT_ACCENT_HEX
            )
            val border = firstValid(
                root.optString("border_color"),
                accent,
                DEFAULT_BORDER_HEX
            )
            val button = firstValid(
                root.optString("button_color"),
                accent,
                DEFAULT_BUTTON_HEX
            )
            val focus = firstValid(
                root.optString("focus_color"),
                accent,
                DEFAULT_FOCUS_HEX
            )
            val textOnAccent = firstValid(
                root.optString("text_on_accent"),
                DEFAULT_TEXT_ON_ACCENT_HEX
            )
            val buttonOpacity = normalizePercent(
                firstInt(root, "button_opacity", DEFAULT_BUTTON_OPACITY_PERCENT),
                DEFAULT_BUTTON_OPACITY_PERCENT
            )
            val buttonPressedOpacity = normalizePercent(
                firstInt(root, "button_pressed_opacity", DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT),
                DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT
            )
            val buttonPillOpacity = normalizePercent(
                firstInt(root, "button_pill_opacity", DEFAULT_BUTTON_PILL_OPACITY_PERCENT),
                DEFAULT_BUTTON_PILL_OPACITY_PERCENT
            )
            // Missing mode keys give an empty string, which normalizeMode turns into "medio".
            val buttonTransparencyMode = normalizeMode(root.optString("button_transparency_mode"))
            Palette(
                accentHex = accent,
                borderHex = border,
                buttonHex = button,
                focusHex = focus,
                textOnAccentHex = textOnAccent,
                buttonOpacityPercent = buttonOpacity,
                buttonPressedOpacityPercent = buttonPressedOpacity,
                buttonPillOpacityPercent = buttonPillOpacity,
                buttonTransparencyMode = buttonTransparencyMode
            )
        } catch (_: Exception) {
            // The JSONObject constructor throws for a body that is not a JSON object, so a plain
            // hex reply lands here. It is used for all four colours, with default text colour,
            // opacities and mode.
            if (isValidHex(body)) {
                Palette(
                    accentHex = body,
                    borderHex = body,
                    buttonHex = body,
                    focusHex = body,
                    textOnAccentHex = DEFAULT_TEXT_ON_ACCENT_HEX,
                    buttonOpacityPercent = DEFAULT_BUTTON_OPACITY_PERCENT,
                    buttonPressedOpacityPercent = DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT,
                    buttonPillOpacityPercent = DEFAULT_BUTTON_PILL_OPACITY_PERCENT,
                    buttonTransparencyMode = DEFAULT_BUTTON_TRANSPARENCY_MODE
                )
            } else {
                null
            }
        }
    }

    /**
     * The cache is replaced before the write so readers switch at once. apply() writes to disk
     * asynchronously and does not report failure.
     */
    internal fun savePalette(context: Context, palette: Palette) {
        cachedPalette = palette
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACCENT, palette.accentHex)
            .putString(KEY_BORDER, palette.borderHex)
            .putString(KEY_BUTTON, palette.buttonHex)
            .putString(KEY_FOCUS, palette.focusHex)
            .putString(KEY_TEXT_ON_ACCENT, palette.textOnAccentHex)
            .putInt(KEY_BUTTON_OPACITY, palette.buttonOpacityPercent)
            .putInt(KEY_BUTTON_PRESSED_OPACITY, palette.buttonPressedOpacityPercent)
            .putInt(KEY_BUTTON_PILL_OPACITY, palette.buttonPillOpacityPercent)
            .putString(KEY_BUTTON_TRANSPARENCY_MODE, palette.buttonTransparencyMode)
            .apply()
    }

    private fun firstInt(root: JSONObject, key: String, fallback: Int): Int {
        // A missing key or a JSON null gives the fallback.
        if (!root.has(key) || root.isNull(key)) return fallback
        return try {
            root.getInt(key)
        } catch (_: Exception) {
            // When getInt fails, the string form is parsed; text such as "abc" gives the fallback.
            root.optString(key).toIntOrNull() ?: fallback
        }
    }

    private fun normalizePercent(value: Int, fallback: Int): Int {
        // Clamps to the 0..100 range, so 150 becomes 100 and -10 becomes 0.
        val normalized = value.coerceIn(0, 100)
        return if (normalized in 0..100) normalized else fallback
    }

    /**
     * Same accepted set as readMode, but null input is handled: null or blank gives "medio".
     */
    private fun normalizeMode(value: String?): String {
        return when (value?.trim()?.lowercase()) {
            "forte", "fraco", "medio" -> value!!.trim().lowercase()
            else -> DEFAULT_BUTTON_TRANSPARENCY_MODE
        }
    }

    private fun firstValid(vararg candidates: String): String {
        // Returns the normalized form of the first candidate that passes normalizeColorString,
        // trying them in argument order.
        for (candidate in candidates) {
            val cleaned = normalizeColorString(candidate)
            if (!cleaned.isNullOrBlank()) return cleaned
        }
        return DEFAULT_ACCENT_HEX
    }

    /**
     * Checks only the prefix and digit count, not whether the characters are hex digits.
     */
    private fun isValidHex(value: String?): Boolean {
        return normalizeColorString(value) != null
    }

    /**
     * Tries the value first, then the fallback. If Color.parseColor rejects the normalized text,
     * for example because of non-hex letters, the result is the default accent colour.
     */
    fun parseColorSafe(value: String?, fallback: String): Int {
        val normalized = normalizeColorString(value) ?: normalizeColorString(fallback) ?: DEFAULT_ACCENT_HEX
        return try {
            Color.parseColor(normalized)
        } catch (_: Exception) {
            Color.parseColor(DEFAULT_ACCENT_HEX)
        }
    }

    /**
     * Accepts an optional "#" or "0x" prefix and 3, 4, 6 or 8 digits, returning "#" plus uppercase
     * digits. "0xabc" gives "#AABBCC", "1234" gives "#11223344", and 5 or 7 digits give null.
     */
    private fun normalizeColorString(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return null

        val source = when {
            raw.startsWith("0x", ignoreCase = true) -> "#" + raw.substring(2)
            raw.startsWith("#") -> raw
            else -> "#$raw"
        }

        val body = source.substring(1)
        val normalized = when (body.length) {
            // The short forms double each digit. Four digits therefore become eight, which
            // Color.parseColor reads as alpha first.
            3 -> body.map { "$it$it" }.joinToString("")
            4 -> body.map { "$it$it" }.joinToString("")
            6, 8 -> body
            else -> return null
        }.uppercase(Locale.ROOT)

        return "#$normalized"
    }

    private fun applyFill(drawable: Drawable?): Boolean {
        return applyFill(drawable, 0)
    }

    /**
     * Returns true when at least one GradientDrawable was recoloured. Inset and layer drawables
     * are searched recursively, and any other drawable type counts as not changed.
     */
    private fun applyFill(drawable: Drawable?, color: Int): Boolean {
        if (drawable == null) return false

        return when (drawable) {
            is GradientDrawable -> {
                // Mutates before recolouring so other views sharing this drawable's state are not
                // changed.
                drawable.mutate()
                drawable.setColor(color)
                true
            }
            is InsetDrawable -> applyFill(drawable.drawable, color)
            is LayerDrawable -> {
                var changed = false
                for (index in 0 until drawable.numberOfLayers) {
                    // The recursive call comes before || so every layer is visited even after an
                    // earlier layer has already changed.
                    changed = applyFill(drawable.getDrawable(index), color) || changed
                }
                changed
            }
            is RippleDrawable -> {
                var changed = false
                for (index in 0 until drawable.numberOfLayers) {
                    changed = applyFill(drawable.getDrawable(index), color) || changed
                }
                changed
            }
            else -> false
        }
    }

    /**
     * widthDp is already in pixels from both callers, which convert with dp(). It walks the same
     * drawable types as applyFill and mutates each GradientDrawable before setting its stroke.
     */
    private fun applyStroke(drawable: Drawable?, color: Int, widthDp: Int): Boolean {
        if (drawable == null) return false

        return when (drawable) {
            is GradientDrawable -> {
                drawable.mutate()
                drawable.setStroke(widthDp, color)
                true
            }
            is InsetDrawable -> applyStroke(drawable.drawable, color, widthDp)
            is LayerDrawable -> {
                var changed = false
                for (index in 0 until drawable.numberOfLayers) {
                    changed = applyStroke(drawable.getDrawable(index), color, widthDp) || changed
                }
                changed
            }
            is RippleDrawable -> {
                var changed = false
                for (index in 0 until drawable.numberOfLayers) {
                    changed = applyStroke(drawable.getDrawable(index), color, widthDp) || changed
                }
                changed
            }
            else -> false
        }
    }
}

/*
 * Keeps controller settings in one private SharedPreferences file: a touch-controls flag (default
 * on), a tutorial flag (default off), the active profile, and per-profile key bindings. Every
 * profile string goes through normalizeProfile, so callers may pass aliases, and unknown names
 * land on "snes". A button index is valid only inside its profile's label list, which limits what
 * mapKey stores and what lookups read. At input time buttonsForKey prefers a user binding in the
 * active profile and otherwise falls back to a fixed per-key default table.
 */
package com.pribenia.flix

import android.content.Context
import android.view.KeyEvent

object RetroInputSettings {
  private const val PREFS = "retro_input_settings"
  private const val TOUCH_CONTROLS = "touch_controls"
  private const val TUTORIAL = "tutorial"
  private const val ACTIVE_PROFILE = "active_profile"
  /**
   * Binding keys are the prefix, the canonical profile, an underscore and the button index, for
   * example "key_gba_4".
   */
  private const val KEY_PREFIX = "key_"

  /**
   * The four canonical names that normalizeProfile can return.
   */
  val supportedProfiles = listOf("ps1", "snes", "megadrive", "gba")
  /**
   * Upper bound on button indices; clearMappings removes exactly this many slots per profile.
   */
  const val MAX_BUTTONS = 16

  /**
   * Index order shared by the profile label lists and by defaultButtonsForKey: 0–3 directions, 4
   * primary, 5 secondary, 6 Start, 7 Select, 8 X, 9 Y, 10–13 shoulders, 14–15 stick clicks.
   */
  val buttonLabels = listOf(
    "D-Pad ↑",
    "D-Pad ↓",
    "D-Pad ←",
    "D-Pad →",
    "A / Principal",
    "B / Secundário",
    "Start",
    "Select",
    "X",
    "Y",
    "L1 / L",
    "R1 / R",
    "L2",
    "R2",
    "L3",
    "R3"
  )

  private fun normalizeProfile(profile: String): String {
    // Trims, lowercases and turns any character outside a-z, 0-9, underscore and hyphen into an
    // underscore, so "Game Boy Advance" becomes "game_boy_advance" and then "gba".
    val clean = profile.trim().lowercase().replace(Regex("[^a-z0-9_-]"), "_")
    // Aliases collapse to a canonical name; anything else, including empty or blank input, becomes
    // "snes", so the result is always one of the four canonical names.
    return when (clean) {
      "ps1", "playstation", "playstation-1", "playstation_1", "psx" -> "ps1"
      "snes", "super-nintendo", "super_nintendo", "sfc" -> "snes"
      "megadrive", "mega_drive", "mega-drive", "genesis", "sega_genesis" -> "megadrive"
      "gba", "gameboyadvance", "game_boy_advance", "game-boy-advance" -> "gba"
      else -> "snes"
    }
  }

  fun setActiveProfile(context: Context, profile: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(ACTIVE_PROFILE, normalizeProfile(profile))
      .apply()
  }

  fun activeProfile(context: Context): String {
    // A missing value reads as "snes"; the stored text is normalized again, so the result is
    // canonical even if another writer stored an alias.
    return normalizeProfile(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ACTIVE_PROFILE, "snes") ?: "snes")
  }

  fun displayNameForProfile(profile: String): String {
    return when (normalizeProfile(profile)) {
      "ps1" -> "PS1"
      "snes" -> "Super Nintendo"
      "megadrive" -> "Mega Drive"
      "gba" -> "GBA"
      else -> "Controle"
    }
  }

  /**
   * Each list's length is the profile's button count: 16 for ps1, 12 for snes and megadrive, 10
   * for gba. Positions follow the buttonLabels index order, with Mode in the Select slot for
   * megadrive.
   */
  fun labelsForProfile(profile: String): List<String> {
    return when (normalizeProfile(profile)) {
      "ps1" -> listOf("Direcional ↑", "Direcional ↓", "Direcional ←", "Direcional →", "X", "Bolinha", "Start", "Select", "Quadrado", "Triângulo", "L1", "R1", "L2", "R2", "L3", "R3")
      "snes" -> listOf("Direcional ↑", "Direcional ↓", "Direcional ←", "Direcional →", "A", "B", "Start", "Select", "X", "Y", "L", "R")
      "megadrive" -> listOf("Direcional ↑", "Direcional ↓", "Direcional ←", "Direcional →", "A", "B", "Start", "Mode", "C", "X", "Y", "Z")
      "gba" -> listOf("Direcional ↑", "Direcional ↓", "Direcional ←", "Direcional →", "A", "B", "Start", "Select", "L", "R")
      else -> buttonLabels.take(8)
    }
  }

  private fun validButton(profile: String, button: Int): Boolean {
    // Rejects negative indices and any index past the profile's list, for example button 10 on
    // gba, whose indices are 0–9.
    return button in labelsForProfile(profile).indices && button < MAX_BUTTONS
  }

  private fun keyName(context: Context, button: Int): String {
    // Reads the active profile from preferences on every call to build the key.
    return "${KEY_PREFIX}${activeProfile(context)}_$button"
  }

  private fun keyName(profile: String, button: Int): String {
    return "${KEY_PREFIX}${normalizeProfile(profile)}_$button"
  }

  fun touchControlsEnabled(context: Context): Boolean {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(TOUCH_CONTROLS, true)
  }

  fun setTouchControlsEnabled(context: Context, enabled: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(TOUCH_CONTROLS, enabled)
      .apply()
  }

  fun tutorialEnabled(context: Context): Boolean {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(TUTORIAL, false)
  }

  fun setTutorialEnabled(context: Context, enabled: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(TUTORIAL, enabled)
      .apply()
  }

  fun mappedKeyCode(context: Context, button: Int): Int {
    // Returns KEYCODE_UNKNOWN both for an invalid index and for a button with no stored binding.
    if (!validButton(activeProfile(context), button)) return KeyEvent.KEYCODE_UNKNOWN
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(keyName(context, button), KeyEvent.KEYCODE_UNKNOWN)
  }

  fun mapKey(context: Context, button: Int, keyCode: Int) {
    mapKey(context, activeProfile(context), button, keyCode)
  }

  fun clearMappings(context: Context) {
    clearMappings(context, activeProfile(context))
  }

  fun displayKey(context: Context, button: Int): String {
    val keyCode = mappedKeyCode(context, button)
    // An unbound button shows "Padrão"; a bound one shows the key name without its prefix, so
    // KEYCODE_BUTTON_A becomes "BUTTON_A".
    return if (keyCode == KeyEvent.KEYCODE_UNKNOWN) "Padrão" else KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")
  }

  fun mappedKeyCode(context: Context, profile: String, button: Int): Int {
    if (!validButton(profile, button)) return KeyEvent.KEYCODE_UNKNOWN
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(keyName(profile, button), KeyEvent.KEYCODE_UNKNOWN)
  }

  fun mapKey(context: Context, profile: String, button: Int, keyCode: Int) {
    val cleanProfile = normalizeProfile(profile)
    // KEYCODE_UNKNOWN is never stored, so passing it leaves the existing binding in place rather
    // than clearing it.
    if (!validButton(cleanProfile, button) || keyCode == KeyEvent.KEYCODE_UNKNOWN) return
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    // A key can only be bound to one button, so drop any older binding of it.
    labelsForProfile(cleanProfile).indices.take(MAX_BUTTONS).forEach { other ->
      if (mappedKeyCode(context, cleanProfile, other) == keyCode) editor.remove(keyName(cleanProfile, other))
    }
    // The removals and the new binding share one editor, so they reach preferences in a single
    // apply.
    editor.putInt(keyName(cleanProfile, button), keyCode).apply()
  }

  fun clearMappings(context: Context, profile: String) {
    val cleanProfile = normalizeProfile(profile)
    val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
    (0 until MAX_BUTTONS).forEach { editor.remove(keyName(cleanProfile, it)) }
    editor.apply()
  }

  fun displayKey(context: Context, profile: String, button: Int): String {
    val keyCode = mappedKeyCode(context, profile, button)
    return if (keyCode == KeyEvent.KEYCODE_UNKNOWN) "Padrão" else KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")
  }

  /**
   * Returns the first bound button as a one-element array, for example [5] when snes button 5 is
   * bound to KEYCODE_BUTTON_A. Because mapKey keeps each key on at most one button, there is at
   * most one match. An unbound key still gets its default, even when its default button now
   * answers to another key.
   */
  fun buttonsForKey(context: Context, keyCode: Int): IntArray {
    val profile = activeProfile(context)
    labelsForProfile(profile).indices.take(MAX_BUTTONS).forEach { button ->
      if (keyCode != KeyEvent.KEYCODE_UNKNOWN && mappedKeyCode(context, profile, button) == keyCode) return intArrayOf(button)
    }
    return defaultButtonsForKey(keyCode)
  }

  private fun defaultButtonsForKey(keyCode: Int): IntArray {
    // The table ignores the active profile, so BUTTON_R2 yields 13 even on gba, whose list ends at
    // 9; unlisted keys, KEYCODE_UNKNOWN included, yield an empty array.
    return when (keyCode) {
      KeyEvent.KEYCODE_DPAD_UP -> intArrayOf(0)
      KeyEvent.KEYCODE_DPAD_DOWN -> intArrayOf(1)
      KeyEvent.KEYCODE_DPAD_LEFT -> intArrayOf(2)
      KeyEvent.KEYCODE_DPAD_RIGHT -> intArrayOf(3)
      // Confirm-style keys from keyboards, remotes and gamepads all act as Start, index 6.
      KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_NUMPAD_ENTER,
      KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_START -> intArrayOf(6)
      KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_MODE -> intArrayOf(7)
      // Channel up and volume up act as the primary button; their down counterparts on the next
      // branch act as the secondary.
      KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_VOLUME_UP -> intArrayOf(4)
      KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN -> intArrayOf(5)
      KeyEvent.KEYCODE_BUTTON_X -> intArrayOf(8)
      KeyEvent.KEYCODE_BUTTON_Y -> intArrayOf(9)
      KeyEvent.KEYCODE_BUTTON_L1 -> intArrayOf(10)
      KeyEvent.KEYCODE_BUTTON_R1 -> intArrayOf(11)
      KeyEvent.KEYCODE_BUTTON_L2 -> intArrayOf(12)
      KeyEvent.KEYCODE_BUTTON_R2 -> intArrayOf(13)
      KeyEvent.KEYCODE_BUTTON_THUMBL -> intArrayOf(14)
      KeyEvent.KEYCODE_BUTTON_THUMBR -> intArrayOf(15)
      else -> intArrayOf()
    }
  }
}

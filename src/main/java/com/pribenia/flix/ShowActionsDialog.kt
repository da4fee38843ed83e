/*
 * Builds and shows a player-settings modal: a title, a subtitle, four setting rows and a back row
 * stacked vertically inside a scroll view. Each setting row is created by ModalUi.addButton, and
 * the view it returns is stored in a Ref holder that was already passed to that row's click
 * action. Once all rows exist, an explicit up/down focus chain is wired between them. The dialog
 * window is dimmed, made transparent and sized only after show().
 */
package com.pribenia.flix

import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class ShowActionsDialog(
    val activity: VxCorePanelActivity,
    val preferences: SharedPreferences
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        val actionsDialog = Dialog(activity)

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                ModalUi.dp(activity, 22),
                ModalUi.dp(activity, 20),
                ModalUi.dp(activity, 22),
                ModalUi.dp(activity, 20)
            )
            background = ModalUi.panelBackground(activity)
            clipChildren = false
            clipToPadding = false
        }

        content.addView(
            TextView(activity).apply {
                text = "Só player"
                setTextColor(Color.WHITE)
                textSize = 19f
                typeface = Typeface.DEFAULT_BOLD
            }
        )

        content.addView(
            TextView(activity).apply {
                text = "Canais ao vivo"
                setTextColor(-0x32170b01)
                textSize = 13f
                setPadding(0, ModalUi.dp(activity, 4), 0, ModalUi.dp(activity, 6))
            }
        )

        // Defaults to true, so quality is shown when the preference has never been set.
        val showChannelQuality = preferences.getBoolean("show_channel_quality", true)
        val onQualityToggle = ChannelQualityToggleAction(preferences)
        // A mutable holder lets the toggle listener and updateToggle share one current on/off
        // state.
        val qualityEnabled = Ref.BooleanRef().apply { element = showChannelQuality }
        val qualityRow = Ref.ObjectRef<Any?>()
        // The holder is filled only after addButton returns, so ToggleListener must read
        // qualityRow.element at click time, not when it is built; the row starts with empty text.
        qualityRow.element =
            ModalUi.addButton(content, activity, "", ToggleListener(qualityEnabled, onQualityToggle, qualityRow))
        ModalUi.updateToggle(qualityRow, qualityEnabled)
        val btnQualityVisibility = qualityRow.element as TextView

        // FHD beats HD and HD beats SD, and each checks both the "q_" and "quality_" keys. HD keys
        // default to true, so with nothing stored the label is "HD", and SD is reached only when
        // both HD keys are explicitly false.
        val qualityLabel = when {
            preferences.getBoolean("q_fhd", false) || preferences.getBoolean("quality_fhd", false) -> "FHD"
            preferences.getBoolean("q_hd", true) || preferences.getBoolean("quality_hd", true) -> "HD"
            preferences.getBoolean("q_sd", false) || preferences.getBoolean("quality_sd", false) -> "SD"
            else -> "HD"
        }
        val btnQuality = Ref.ObjectRef<Any?>()
        btnQuality.element = ModalUi.addButton(
            content,
            activity,
            "Qualidade: " + qualityLabel,
            QualityChoiceAction(activity, preferences, btnQuality)
        )

        val btnStream = Ref.ObjectRef<Any?>()
        btnStream.element = ModalUi.addButton(
            content,
            activity,
            "Stream: " + when (preferences.getString("player_stream_type", "auto")) {
                "ts" -> ".ts"
                "m3u8" -> ".m3u8"
                else -> "Automático"
            },
            StreamChoiceAction(activity, preferences, btnStream)
        )

        val btnEngine = Ref.ObjectRef<Any?>()
        btnEngine.element = ModalUi.addButton(
            content,
            activity,
            "Reprodutor: " + if ("compat_internal" == preferences.getString("player_engine", "auto")) "Interno compativel" else "Automatico",
            EngineChoiceDialog(activity, preferences, btnEngine)
        )

        var backReference: View = ModalUi.addButton(content, activity, "Voltar", PlayerSettingsBackAction(actionsDialog))

        // Reads a holder's current element as a TextView; it throws if the element is not one.
        fun Ref.ObjectRef<Any?>.tv(): TextView = this.element as TextView
        // Focus runs visibility → quality → stream → engine → back, linked both ways. These links
        // use view ids, so they work only if each row has a distinct id.
        btnQualityVisibility.nextFocusDownId = btnQuality.tv().id
        btnQuality.tv().nextFocusUpId = btnQualityVisibility.id
        btnQuality.tv().nextFocusDownId = btnStream.tv().id
        btnStream.tv().nextFocusUpId = btnQuality.tv().id
        btnStream.tv().nextFocusDownId = btnEngine.tv().id
        btnEngine.tv().nextFocusUpId = btnStream.tv().id
        btnEngine.tv().nextFocusDownId = backReference.id
        backReference.nextFocusUpId = btnEngine.tv().id

        // Wrapping content in a scroll view keeps every row reachable when the screen is too
        // short.
        val scroll = ScrollView(activity).apply {
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(content)
        }

        actionsDialog.setContentView(scroll)
        actionsDialog.setCancelable(true)
        actionsDialog.setCanceledOnTouchOutside(true)
        actionsDialog.show()

        // With a transparent window background, only the content's own panel background is drawn.
        actionsDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        actionsDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        actionsDialog.window?.let { window ->
            val params = window.attributes
            params.dimAmount = 0.48f
            window.attributes = params
        }
        // The width is 34% of the screen width, but never less than dp(360). For example, 1920 px
        // gives 652 px unless dp(360) is larger.
        actionsDialog.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels * 0.34f).toInt()
                .coerceAtLeast(ModalUi.dp(activity, 360)),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Posting the request defers it until the dialog is laid out, so the first row gets
        // initial focus.
        btnQualityVisibility.post { btnQualityVisibility.requestFocus() }
    }
}// com/pribenia/flix/ShowActionsDialog.kt

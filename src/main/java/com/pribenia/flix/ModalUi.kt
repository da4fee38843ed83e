/*
 * Builds the drawables and rows for option panels made in code. Sizes are converted from dp, each
 * row is a TextView whose background changes colour when focused, and a toggle row's label is
 * rewritten from a shared boolean held in a Ref.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** The look of the small option panels built in code (ShowActionsDialog): panel, rows, toggles. */
object ModalUi {

    /**
     * Converts dp to pixels and truncates: 18 dp at density 2.75 gives 49.5, so 49.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun panelBackground(context: Context): GradientDrawable = GradientDrawable().apply {
        setColor(Color.parseColor("#F0141E2B"))
        cornerRadius = dp(context, 18).toFloat()
        setStroke(dp(context, 1), Color.parseColor("#40FFFFFF"))
    }

    /** A focusable row that runs [action] when clicked; it is added to [container] and returned. */
    fun addButton(container: LinearLayout, activity: Activity, label: String, action: () -> Unit): TextView {
        val row = TextView(activity).apply {
            // Each row gets its own id, generated at runtime.
            id = View.generateViewId()
            text = label
            textSize = 15f
            setTextColor(Color.WHITE)
            isFocusable = true
            isClickable = true
            setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12))
            // The focused state must come before the empty state set, which matches every state,
            // because StateListDrawable uses the first match.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), rowShape(activity, "#E53935"))
                addState(intArrayOf(), rowShape(activity, "#263445"))
            }
            setOnClickListener { action() }
        }
        container.addView(
            row,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(activity, 8) }
        )
        return row
    }

    /** Writes the on/off state into the toggle row held by [row]. */
    fun updateToggle(row: Ref.ObjectRef<Any?>, enabled: Ref.BooleanRef) {
        // Does nothing while the ref holds no TextView.
        val view = row.element as? TextView ?: return
        view.text = "Mostrar qualidade do canal: " + if (enabled.element) "Ligado" else "Desligado"
    }

    private fun rowShape(context: Context, color: String) = GradientDrawable().apply {
        setColor(Color.parseColor(color))
        cornerRadius = dp(context, 12).toFloat()
    }
}

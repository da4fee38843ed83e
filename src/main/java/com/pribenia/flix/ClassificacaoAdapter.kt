/*
 * Renders one flat RecyclerView list that mixes section headers, standings rows, game rows, league
 * entries and plain messages. Each RowItem subclass maps to a view type code, and the code selects
 * a layout, a holder and a bind method. onCreateViewHolder inflates the layout, applies sizing and
 * focus styling once per view, then wraps it in a holder. onBindViewHolder casts the holder back
 * and fills it. Game rows derive their time text and live status from the item's date and time
 * strings, read as São Paulo time and compared with the device clock when the row is bound.
 */
package com.pribenia.flix

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The list is only read by index and is never changed here. Both callbacks may be null, and then a
 * click on that row type does nothing.
 */
class ClassificacaoAdapter(
    private val items: List<RowItem>,
    private val onGameClick: ((ClassificacaoActivity.GameItem) -> Unit)? = null,
    private val onLeagueClick: ((String, String) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType is a `when` expression over this sealed class, so adding a subclass stops
     * compilation until it gets a type code, a layout and a bind branch.
     */
    sealed class RowItem {
        data class Header(val title: String) : RowItem()
        data class Standing(val item: ClassificacaoActivity.StandingItem) : RowItem()
        data class Game(val item: ClassificacaoActivity.GameItem) : RowItem()
        /**
         * total is shown as a game count only when it is above zero, otherwise the row reads
         * "Abrir campeonato".
         */
        data class League(val nome: String, val slug: String, val total: Int) : RowItem()
        data class Message(val text: String) : RowItem()
    }

    /**
     * Codes must stay distinct. onCreateViewHolder sends TYPE_MESSAGE and any unmatched code to
     * the message layout and holder.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_STANDING = 1
        private const val TYPE_GAME = 2
        private const val TYPE_MESSAGE = 3
        private const val TYPE_LEAGUE = 4
    }

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is RowItem.Header -> TYPE_HEADER
        is RowItem.Standing -> TYPE_STANDING
        is RowItem.Game -> TYPE_GAME
        is RowItem.League -> TYPE_LEAGUE
        is RowItem.Message -> TYPE_MESSAGE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = when (viewType) {
            TYPE_HEADER -> inflater.inflate(R.layout.item_classificacao_header, parent, false)
            TYPE_STANDING -> inflater.inflate(R.layout.item_classificacao, parent, false)
            TYPE_GAME -> inflater.inflate(R.layout.item_classificacao_jogo, parent, false)
            TYPE_LEAGUE -> inflater.inflate(R.layout.item_classificacao_liga, parent, false)
            else -> inflater.inflate(R.layout.item_classificacao_message, parent, false)
        }

        // Inflating with the parent but not attaching gives the view RecyclerView layout params,
        // which aplicarLayoutPremium needs for its margin cast.
        aplicarLayoutPremium(view, viewType)
        configurarFoco(view, viewType)

        return when (viewType) {
            TYPE_HEADER -> HeaderVH(view)
            TYPE_STANDING -> StandingVH(view)
            TYPE_GAME -> GameVH(view)
            TYPE_LEAGUE -> LeagueVH(view)
            else -> MessageVH(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold only while getItemViewType and onCreateViewHolder agree on type codes. A
        // mismatch throws ClassCastException here.
        when (val row = items[position]) {
            is RowItem.Header -> bindHeader(holder as HeaderVH, row)
            is RowItem.Standing -> bindStanding(holder as StandingVH, row.item)
            is RowItem.Game -> bindGame(holder as GameVH, row.item)
            is RowItem.League -> bindLeague(holder as LeagueVH, row)
            is RowItem.Message -> bindMessage(holder as MessageVH, row)
        }
    }

    private fun bindHeader(holder: HeaderVH, row: RowItem.Header) {
        holder.txtTitle.text = row.title
        // Size and colour are set on every bind and override whatever the header layout declares.
        holder.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        holder.txtTitle.setTextColor(Color.WHITE)
    }

    private fun bindMessage(holder: MessageVH, row: RowItem.Message) {
        holder.txtMessage.text = row.text
        holder.txtMessage.setTextColor(Color.parseColor("#D7D7D7"))
    }

    private fun bindLeague(holder: LeagueVH, row: RowItem.League) {
        holder.txtName.text = row.nome
        // For example, total 12 shows "12 jogos", and total 0 shows "Abrir campeonato".
        holder.txtCount.text = if (row.total > 0) "${row.total} jogos" else "Abrir campeonato"
        holder.itemView.setOnClickListener { onLeagueClick?.invoke(row.nome, row.slug) }
        // A press gives the row focus so its focused background shows. Release calls performClick,
        // which runs the click listener above. Returning true consumes down, up and cancel, so the
        // view's own click handling doesn't fire a second time.
        holder.itemView.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { v.requestFocus(); true }
                MotionEvent.ACTION_UP -> { v.performClick(); true }
                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }
    }

    private fun bindStanding(holder: StandingVH, item: ClassificacaoActivity.StandingItem) {
        holder.txtPosicao.text = item.posicao
        holder.txtTime.text = item.time
        holder.txtPontos.text = item.pontos
        holder.txtJogos.text = item.jogos
        holder.txtVitorias.text = item.vitorias
        holder.txtEmpates.text = item.empates
        holder.txtDerrotas.text = item.derrotas
        holder.txtSaldo.text = item.saldo

        // The crest URL or model comes from the item as given, and dontAnimate skips Glide's
        // transition on load.
        Glide.with(holder.itemView.context)
            .load(item.escudo)
            .dontAnimate()
            .into(holder.imgEscudo)
    }

    private fun bindGame(holder: GameVH, item: ClassificacaoActivity.GameItem) {
        holder.txtLiga.text = item.liga.ifBlank { "Futebol" }
        holder.txtLiga.setTextColor(Color.WHITE)

        // Status is computed before the time text because both the text and its colour depend on
        // it.
        val status = statusTempoJogo(item)
        val dataHora = formatDataHoraJogo(item)
        // Blank parts are dropped, so a game not yet started shows only the date and time, and a
        // live one appends the minute text after a bullet.
        holder.txtHora.text = listOf(dataHora, status).filter { it.isNotBlank() }.joinToString(" • ")
        // A case-insensitive "Ao vivo" prefix turns the text green, and everything else is light
        // gray.
        holder.txtHora.setTextColor(if (status.startsWith("Ao vivo", true)) Color.parseColor("#7CFFB2") else Color.parseColor("#D6D6D6"))
        holder.txtCasa.text = item.timeCasa
        holder.txtFora.text = item.timeFora
        // A score shows only when both sides are non-blank. A single missing side falls back to
        // "vs".
        holder.txtPlacar.text = if (item.placarCasa.isNotBlank() && item.placarFora.isNotBlank()) {
            "${item.placarCasa} x ${item.placarFora}"
        } else {
            "vs"
        }

        holder.txtCanal.text = item.canal.ifBlank { "Sem canal informado" }
        holder.itemView.setOnClickListener { onGameClick?.invoke(item) }
        holder.itemView.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { v.requestFocus(); true }
                MotionEvent.ACTION_UP -> { v.performClick(); true }
                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }

        Glide.with(holder.itemView.context).load(item.logoCasa).dontAnimate().into(holder.imgCasa)
        Glide.with(holder.itemView.context).load(item.logoFora).dontAnimate().into(holder.imgFora)

        // Visibility is set in both branches because recycled holders may still be hidden or shown
        // from an earlier game.
        if (item.logoCanal.isNotBlank()) {
            holder.imgCanal.visibility = View.VISIBLE
            Glide.with(holder.itemView.context).load(item.logoCanal).dontAnimate().into(holder.imgCanal)
        } else {
            holder.imgCanal.visibility = View.GONE
        }
    }

    /**
     * Once a start time parses, the result comes from elapsed wall-clock minutes alone and
     * item.status is ignored. If parsing fails, item.status is shown as is, except that blank and
     * "Agendado" give an empty string. A start time still in the future also gives an empty
     * string. The text is only recomputed when the row is rebound.
     */
    private fun statusTempoJogo(item: ClassificacaoActivity.GameItem): String {
        val inicio = parseInicio(item)
        if (inicio == null) {
            return when {
                item.status.isBlank() -> ""
                item.status.equals("Agendado", true) -> ""
                else -> item.status
            }
        }
        val agora = System.currentTimeMillis()
        if (agora < inicio) return ""
        // Integer division floors, so 59,999 ms gives 0 minutes.
        val minutosDecorridos = ((agora - inicio) / 60000L).toInt().coerceAtLeast(0)
        // Worked buckets: 0 minutes gives "1º tempo 1'", 44 gives 45', 45 to 59 give "Intervalo",
        // 60 gives "2º tempo 1'", 104 gives 45', and 105 or more gives "Encerrado".
        return when {
            minutosDecorridos < 45 -> "Ao vivo • 1º tempo ${minutosDecorridos + 1}'"
            minutosDecorridos < 60 -> "Ao vivo • Intervalo"
            minutosDecorridos < 105 -> "Ao vivo • 2º tempo ${minutosDecorridos - 59}'"
            else -> "Encerrado"
        }
    }

    /**
     * A parsed start is reformatted as day/month and hour:minute in São Paulo time. Otherwise the
     * raw data and hora strings are joined, and if both are blank the text is "Horário
     * indisponível".
     */
    private fun formatDataHoraJogo(item: ClassificacaoActivity.GameItem): String {
        val inicio = parseInicio(item)
        if (inicio != null) {
            return try {
                val out = SimpleDateFormat("dd/MM • HH:mm", Locale("pt", "BR")).apply {
                    timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
                }
                out.format(Date(inicio))
            } catch (_: Exception) {
                listOf(item.data, item.hora).filter { it.isNotBlank() }.joinToString(" • ")
            }
        }
        return listOf(item.data, item.hora).filter { it.isNotBlank() }.joinToString(" • ").ifBlank { "Horário indisponível" }
    }

    /**
     * Blank hora defaults to midnight. The four patterns are tried in order and the first
     * successful parse wins. Strict mode rejects out-of-range fields such as month 13, and a blank
     * data fails every pattern and returns null. A new formatter is built for each attempt, since
     * SimpleDateFormat instances aren't thread-safe. Each game bind calls this twice.
     */
    private fun parseInicio(item: ClassificacaoActivity.GameItem): Long? {
        return try {
            val data = item.data.trim()
            val hora = item.hora.trim().ifBlank { "00:00" }
            val formatos = listOf("yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm", "yyyy/MM/dd HH:mm", "dd-MM-yyyy HH:mm")
            formatos.firstNotNullOfOrNull { pattern ->
                try {
                    SimpleDateFormat(pattern, Locale("pt", "BR")).apply {
                        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
                        isLenient = false
                    }.parse("$data $hora")?.time
                } catch (_: Exception) { null }
            }
        } catch (_: Exception) { null }
    }

    private fun aplicarLayoutPremium(view: View, viewType: Int) {
        val context = view.context
        // Infix `and` binds tighter than `==`, so the mask is applied before the comparison.
        val tv = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        // Rows get wider padding and taller minimums on a television UI mode or when the smallest
        // screen width is at least 700dp.
        val premium = tv || context.resources.configuration.smallestScreenWidthDp >= 700
        val pad = when (viewType) {
            TYPE_GAME -> if (premium) 14 else 8
            TYPE_MESSAGE -> if (premium) 16 else 8
            else -> if (premium) 16 else 8
        }
        val topMargin = dp(context, if (viewType == TYPE_GAME) 6 else 8)
        val bottomMargin = dp(context, when (viewType) {
            TYPE_HEADER -> 6
            TYPE_GAME -> 6
            TYPE_MESSAGE -> 10
            else -> 8
        })

        // RecyclerView.LayoutParams extends MarginLayoutParams, which makes this cast valid for
        // views inflated against the RecyclerView. Side margins are zeroed, so horizontal spacing
        // comes only from padding.
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        lp.leftMargin = 0
        lp.rightMargin = 0
        lp.topMargin = topMargin
        lp.bottomMargin = bottomMargin
        view.layoutParams = lp

        // Horizontal padding varies by type and mode, while vertical padding is fixed at 10dp.
        view.setPadding(dp(context, pad), dp(context, 10), dp(context, pad), dp(context, 10))

        // Header and message rows keep the minimum height from their layouts.
        when (viewType) {
            TYPE_GAME -> view.minimumHeight = dp(context, if (premium) 76 else 64)
            TYPE_STANDING -> view.minimumHeight = dp(context, 72)
            TYPE_LEAGUE -> view.minimumHeight = dp(context, if (premium) 68 else 58)
        }
    }

    /**
     * Headers and messages become unfocusable and lose their background, so directional focus
     * moves past them. The other rows get a rounded 16dp card. That card swaps to a brighter fill
     * with a thicker white stroke while focused. Stroke widths here are raw pixels, not dp. The
     * two drawables are built once per view at creation and reused across binds.
     */
    private fun configurarFoco(view: View, viewType: Int) {
        if (viewType == TYPE_HEADER || viewType == TYPE_MESSAGE) {
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.background = null
            return
        }

        view.isFocusable = true
        view.isFocusableInTouchMode = true
        val normal = GradientDrawable().apply {
            cornerRadius = dp(view.context, 16).toFloat()
            setColor(Color.parseColor("#1C111111"))
            setStroke(2, Color.argb(40, 255, 255, 255))
        }
        val focused = GradientDrawable().apply {
            cornerRadius = dp(view.context, 16).toFloat()
            setColor(Color.parseColor("#26181818"))
            setStroke(4, Color.WHITE)
        }
        view.background = normal
        view.setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) focused else normal
            // Unfocused rows are slightly dimmed to 0.97 alpha, and scale is reset to 1 on every
            // focus change.
            v.alpha = if (hasFocus) 1f else 0.97f
            v.scaleX = 1f
            v.scaleY = 1f
        }
    }

    /**
     * Truncates toward zero. For example, 16dp at density 1.33 gives 21.28, which becomes 21 px.
     */
    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    override fun getItemCount(): Int = items.size

    /**
     * Holders look up their child views once at creation, and binds reuse these references.
     */
    class HeaderVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtSectionTitle)
    }

    class MessageVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtMessage: TextView = view.findViewById(R.id.txtSectionMessage)
    }

    class StandingVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtPosicao: TextView = view.findViewById(R.id.txtPosicao)
        val imgEscudo: ImageView = view.findViewById(R.id.imgEscudo)
        val txtTime: TextView = view.findViewById(R.id.txtTime)
        val txtPontos: TextView = view.findViewById(R.id.txtPontos)
        val txtJogos: TextView = view.findViewById(R.id.txtJogos)
        val txtVitorias: TextView = view.findViewById(R.id.txtVitorias)
        val txtEmpates: TextView = view.findViewById(R.id.txtEmpates)
        val txtDerrotas: TextView = view.findViewById(R.id.txtDerrotas)
        val txtSaldo: TextView = view.findViewById(R.id.txtSaldo)
    }

    class LeagueVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById(R.id.txtLeagueName)
        val txtCount: TextView = view.findViewById(R.id.txtLeagueCount)
    }

    class GameVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtLiga: TextView = view.findViewById(R.id.txtLiga)
        val txtHora: TextView = view.findViewById(R.id.txtHora)
        val imgCasa: ImageView = view.findViewById(R.id.imgCasa)
        val imgFora: ImageView = view.findViewById(R.id.imgFora)
        val txtCasa: TextView = view.findViewById(R.id.txtCasa)
        val txtFora: TextView = view.findViewById(R.id.txtFora)
        val txtPlacar: TextView = view.findViewById(R.id.txtPlacar)
        val txtCanal: TextView = view.findViewById(R.id.txtCanal)
        val imgCanal: ImageView = view.findViewById(R.id.imgCanal)
    }
}

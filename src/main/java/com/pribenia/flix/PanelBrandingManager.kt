/*
 * Keeps a reseller's panel logo in SharedPreferences (owner id, URL, version), preloads it through
 * Glide and draws it into ImageViews. prepare() initialises VxEndpointRuntime on every call, but
 * reports the panel action and preloads the logo only once until updateRemoteBranding clears the
 * flag. loadLogo remembers each view weakly, so a later branding change can reload every view that
 * is still alive on its own UI thread. The login background ignores the stored logo and always
 * shows a dark colour with a bundled drawable.
 */
package com.pribenia.flix

import android.content.Context
import android.graphics.Color
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

object PanelBrandingManager {

    private const val PREFS = "panel_branding"
    private const val KEY_LOGO_URL = "logo_url"
    private const val KEY_LOGO_VERSION = "logo_version"
    private const val KEY_OWNER = "revendedor_id"

    /**
     * Gate for the one-time part of prepare(). updateRemoteBranding resets it, so the next
     * prepare() reports and preloads again.
     */
    private val prepared = AtomicBoolean(false)
    /**
     * Weak references let registered views be collected with their screens. Copy-on-write allows
     * removing entries while another loop iterates the list.
     */
    private val activeLogoViews = CopyOnWriteArrayList<WeakReference<ImageView>>()

    @JvmStatic
    fun loadLoginBackground(context: Context, view: ImageView) {
        // Sem papel de parede na tela de login: sempre usa o fundo escuro.
        try {
            prepare(context)
        } catch (e: Exception) {
            // Segue para o fallback visual.
        }
        try {
            // The background colour is set first, so it stays visible if setting the drawable
            // throws.
            view.setBackgroundColor(Color.rgb(8, 8, 10))
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            view.setImageResource(R.drawable.img_logo_main_ok)
        } catch (e: Exception) {
            // If any image step failed, only the dark background colour is reapplied.
            try {
                view.setBackgroundColor(Color.rgb(8, 8, 10))
            } catch (ignored: Exception) {
            }
        }
    }

    private fun preloadCurrentLogo(context: Context) {
        // Pré-carrega a logo atual sem bloquear a inicialização.
        try {
            val logo = BrandingPrefs.getUrlSync(context)
            if (logo.isBlank()) return

            // The application context keeps the preload independent of any screen. With
            // DiskCacheStrategy.NONE the result lands only in Glide's memory cache.
            Glide.with(context.applicationContext)
                .asBitmap()
                .load(logo)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .preload()
        } catch (ignored: Exception) {
        }
    }

    @JvmStatic
    fun prepare(context: Context) {
        val appContext = context.applicationContext

        // O runtime é inicializado a cada chamada; o restante só na primeira.
        try {
            VxEndpointRuntime.init(appContext)
        } catch (e: Exception) {
        }

        // compareAndSet lets just one of several concurrent callers through. The others return
        // after the runtime init.
        if (!prepared.compareAndSet(false, true)) {
            return
        }
        try {
            VxEndpointRuntime.reportPanelAction(appContext)
        } catch (e: Exception) {
        }
        preloadCurrentLogo(appContext)
    }

    private fun refreshActiveLogoViews() {
        // Iterates a snapshot and removes cleared references from the live list as it goes.
        val liveRefs = activeLogoViews.toList()
        for (weakRef in liveRefs) {
            val view = weakRef.get()
            if (view == null) {
                activeLogoViews.remove(weakRef)
                continue
            }
            // post() runs the reload on the view's thread. Detached views are skipped but stay
            // registered.
            view.post {
                if (view.isAttachedToWindow) {
                    try {
                        loadLogo(view.context, view, refreshFromNetwork = true)
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }

    private fun registerLogoView(view: ImageView) {
        var alreadyPresent = false
        // Each registration also prunes cleared references, and the identity check (===) keeps any
        // view in the list once.
        for (weakRef in activeLogoViews) {
            val existing = weakRef.get()
            if (existing == null) {
                activeLogoViews.remove(weakRef)
            } else if (existing === view) {
                alreadyPresent = true
            }
        }
        if (!alreadyPresent) {
            activeLogoViews.add(WeakReference(view))
        }
    }

    @JvmStatic
    @Synchronized
    fun updateRemoteBranding(
        context: Context,
        ownerId: Int,
        logoUrl: String,
        logoVersion: Long = 0L,
    ): Boolean {
        val appContext = context.applicationContext

        try {
            VxEndpointRuntime.init(appContext)
        } catch (e: Exception) {
        }

        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A negative owner becomes 0, which is the same as the stored default.
        val safeOwner = ownerId.coerceAtLeast(0)
        val safeUrl = logoUrl.trim()
        val currentOwner = prefs.getInt(KEY_OWNER, 0)
        val currentUrl = prefs.getString(KEY_LOGO_URL, "").orEmpty().trim()
        val currentVersion = prefs.getLong(KEY_LOGO_VERSION, 0L)

        // With stored owner 5, URL "a" and version 3, calling (5, "", 0) yields false and writes
        // nothing. Calling (5, "a", 4) yields true.
        val changed = safeOwner != currentOwner ||
                (safeUrl.isNotBlank() && currentUrl != safeUrl) ||
                (logoVersion > 0L && logoVersion != currentVersion)
        if (!changed) {
            return false
        }

        // The version is written whenever something changed, so a call with version 0 overwrites a
        // stored positive version with 0.
        val editor = prefs.edit()
            .putInt(KEY_OWNER, safeOwner)
            .putLong(KEY_LOGO_VERSION, logoVersion.coerceAtLeast(0L))

        // A blank URL for the same owner leaves the stored URL in place.
        if (safeUrl.isNotBlank()) {
            editor.putString(KEY_LOGO_URL, safeUrl)
        } else if (safeOwner != currentOwner) {
            // Um novo revendedor sem logo não reutiliza a logo do anterior.
            editor.remove(KEY_LOGO_URL)
        }

        // apply() writes asynchronously, so later reads in this process already see the new
        // values.
        editor.apply()

        // Permite que o próximo prepare() rode por completo novamente.
        prepared.set(false)

        if (safeUrl.isNotBlank()) {
            // Drops any cached copy of the new URL so views fetch it afresh.
            ImageLoaderManager.invalidate(safeUrl)
        }

        BrandingPrefs.clear()
        preloadCurrentLogo(appContext)
        refreshActiveLogoViews()
        return true
    }

    @JvmStatic
    @JvmOverloads
    fun loadLogo(
        context: Context,
        view: ImageView,
        refreshFromNetwork: Boolean = false,
    ) {
        // Registration comes before the blank-URL return, so a view showing the placeholder is
        // still reloaded after a branding change.
        registerLogoView(view)

        try {
            prepare(context)
        } catch (e: Exception) {
            // Continua para o fallback de imagem.
        }

        val url = BrandingPrefs.getUrlSync(context)
        if (url.isBlank()) {
            try {
                view.setImageResource(R.drawable.img_logo_placeholder)
            } catch (ignored: Exception) {
            }
            return
        }

        try {
            val currentDrawable = view.drawable
            // Glide.with(view) ties the request to the view's lifecycle.
            val request = Glide.with(view)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .fitCenter()

            // On a load error the view keeps its current drawable instead of going blank.
            val requestWithFallback = if (currentDrawable != null) {
                request.error(currentDrawable)
            } else {
                request
            }

            // The cache is invalidated before into(), so the request cannot be served from the
            // stale entry.
            if (refreshFromNetwork) {
                // A versão da logo pode mudar sem alterar a URL; invalida o cache antes de recarregar.
                ImageLoaderManager.invalidate(url)
            }

            requestWithFallback.into(view)
        } catch (e: Exception) {
            // The placeholder is shown only when the view has no image, so an existing logo is
            // kept.
            if (view.drawable == null) {
                try {
                    view.setImageResource(R.drawable.img_logo_placeholder)
                } catch (ignored: Exception) {
                }
            }
        }
    }
}

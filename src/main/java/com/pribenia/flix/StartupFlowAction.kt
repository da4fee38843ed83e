/*
 * Decides which screen the splash activity opens at startup: login, home, blocked device, expired
 * account or auto-login. It first gathers local state from the "iptv" preferences, the user
 * database and the saved auth session. It then runs the MacPanelSync fast check, a preload, the
 * local token and a device authorization query. The query's kind picks a branch, and a last step
 * validates the stored preference credentials. Every screen change is posted to the UI thread and
 * dropped if the activity is no longer active, finishing or destroyed. When a step that decides
 * the route throws, abrirTelaPorEstadoLocal chooses the screen from local state alone.
 */
package com.pribenia.flix

import android.content.Context
import java.util.Locale

/**
 * Keeps no state of its own; everything it reads or writes lives in the given activity, its
 * preferences and the shared session stores.
 */
internal class StartupFlowAction(
        private val activity: InitialSplashActivity
    ) : Function0<Unit> {
        /**
         * Runs the whole decision once. Branches end by posting a screen change, by handing off to
         * MacPanelSync, or by returning quietly when the activity is no longer active.
         */
        override fun invoke() {
            // The NO_SUBSCRIPTION branch reopens this same preferences file to read cache_pronto.
            val prefs = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE)

            // The repair runs before any key is read, so the reads below see the repaired state.
            // If it throws, startup carries on.
            try {
                activity.repararEstadoCacheLocalSePossivel(prefs)
            } catch (_: Exception) {
            }

            // The host goes through XtreamEndpoint.normalizeBase, while user and pass are only
            // trimmed. A missing key reads as empty, and any blank value means the preferences
            // hold no usable session.
            var dns = XtreamEndpoint.normalizeBase(prefs.getString("host", ""))
            var user = prefs.getString("user", "").orEmpty().trim()
            var pass = prefs.getString("pass", "").orEmpty().trim()
            // Computed once and reused by the local fallback, the NO_SUBSCRIPTION and UNAVAILABLE
            // branches and the last validation step. A failure counts as not recent.
            val sessaoLocalValidadaRecentemente =
                    try {
                        AuthSessionManager.hasRecentValidatedSession(activity)
                    } catch (_: Exception) {
                        false
                    }

            // Locale.US keeps the lower-casing independent of the device language. On failure, an
            // empty MAC is passed to the panel check and the fingerprint.
            val mac = try {
                activity.getDeviceMacFormatted().lowercase(Locale.US)
            } catch (_: Exception) {
                ""
            }
            // True only when the stored user record exists and has non-blank dns, username and
            // password. A null record or any Throwable gives false.
            val userDbTemSessao =
                    try {
                        UserDB.getInstance(activity).get()?.let {
                            !it["dns"].isNullOrBlank() &&
                                !it["username"].isNullOrBlank() &&
                                !it["password"].isNullOrBlank()
                        } == true
                    } catch (_: Throwable) {
                        false
                    }
            // True only when the saved auth credentials exist and report isComplete. A null result
            // or any Throwable gives false.
            val authPrefsTemSessao =
                    try {
                        AuthSessionManager.getSavedCredentials(activity)?.isComplete() == true
                    } catch (_: Throwable) {
                        false
                    }
            // Any one source is enough. For example, empty preferences with a complete saved auth
            // session still count as a local session.
            val temSessaoLocal =
                (dns.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) ||
                    userDbTemSessao ||
                    authPrefsTemSessao

            // With no local session at all, the panel and device checks are skipped, and login
            // opens with seedLocalIfEmpty set to false.
            if (!temSessaoLocal) {
                activity.runOnUiThread {
                    // The action may finish after the user has left the screen, so navigation is
                    // dropped when the activity is inactive, finishing or destroyed. The same
                    // guard precedes every screen change below.
                    if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    activity.irLoginUI(seedLocalIfEmpty = false)
                }
                return
            }

            // Always true here because the no-session case has already returned. LOGIN_REQUIRED
            // and EXPIRED end startup; any other state falls through to the device check.
            if (temSessaoLocal) {
                when (MacPanelSync.fastSessionCheck(activity, mac)) {
                    MacPanelSync.FastSessionState.LOGIN_REQUIRED -> {
                        MacPanelSync.forceReactivation(
                            activity,
                            "Acesso removido ou credenciais apagadas no painel. Aguarde uma nova ativação.",
                            "startup_panel_check",
                            false
                        )
                        // Startup stops here without posting any screen itself.
                        return
                    }
                    MacPanelSync.FastSessionState.EXPIRED -> {
                        MacPanelSync.forcarLogout(
                            activity,
                            "Sua conta está vencida. Faça login após a renovação.",
                            true
                        )
                        return
                    }
                    else -> Unit
                }
            }

            // These four reads fall back to empty strings or a default snapshot, so a failure here
            // never stops startup. Their values feed both the device query and the local fallback.
            val hostAtualPanel = try { activity.extrairHostPainel() } catch (_: Exception) { "" }
            val bloqueioLocal = try { activity.lerBloqueioDispositivoLocal() } catch (_: Exception) { InitialSplashActivity.BlockedStateSnapshot(false, "", "", 0L, "") }
            val deviceFp = try { activity.getDeviceFingerprintSha256(mac) } catch (_: Exception) { "" }
            val signingFp = try { activity.getCurrentSigningDigestSha256() } catch (_: Exception) { "" }

            // When the startup check fails, picks the screen from the locally stored state only.
            fun abrirTelaPorEstadoLocal() {
                // A fresh local block wins first. Next, a complete preference session that was
                // validated recently opens home. Anything else opens login. The block snapshot is
                // the one read before the preload, not a fresh read.
                if (bloqueioLocal.isFresh()) {
                    activity.runOnUiThread {
                        if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        // A blank stored message is replaced by the activity's default block
                        // message.
                        activity.irTelaDispositivoBloqueado(msg = bloqueioLocal.message.ifBlank { activity.montarMensagemBloqueioPadrao() }, code = bloqueioLocal.code)
                    }
                } else if (dns.isNotBlank() && user.isNotBlank() && pass.isNotBlank() && sessaoLocalValidadaRecentemente) {
                    activity.runOnUiThread {
                        if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        activity.irHomeUI()
                    }
                } else {
                    activity.runOnUiThread {
                        if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        // Unlike the no-session path, this login call leaves seedLocalIfEmpty at
                        // its default.
                        activity.irLoginUI()
                    }
                }
            }

            // Stops silently, posting no screen, if the activity became inactive before the
            // preload and the remote checks.
            if (!activity.activityAtiva) return
            try {
                // Chooses the lighter second-access preload or the local home preload. A failure
                // in either is ignored, and the device check still runs.
                if (activity.deveUsarPreloadLeveSegundoAcesso()) {
                    activity.prepararSegundoAcessoLeve()
                } else {
                    activity.prepararHomeLocalLeve()
                }
            } catch (_: Exception) {
            }
            try { activity.aquecerBancoEpgEmSegundoPlano() } catch (_: Exception) {}
            // A blank token becomes "LOCAL_DISABLED" and is stored on the activity before it is
            // used. If reading it throws, the local fallback decides the screen.
            val safeToken = try {
                activity.buscarTokenLocalDesativado().orEmpty().ifBlank { "LOCAL_DISABLED" }.also {
                    activity.localStartupToken = it
                }
            } catch (_: Exception) {
                abrirTelaPorEstadoLocal()
                return
            }
            // Marked validated for the panel host before the device query, whatever that query
            // later returns. A failure is ignored.
            try { LicenseGate.markValidated(activity, hostAtualPanel, safeToken) } catch (_: Exception) {}
            // Any exception from the authorization query goes to the local fallback. Otherwise its
            // kind selects one of the branches below.
            val decisaoDispositivo = try {
                activity.consultarAutorizacaoDispositivo(mac, hostAtualPanel, deviceFp, signingFp)
            } catch (_: Exception) {
                abrirTelaPorEstadoLocal()
                return
            }

            when (decisaoDispositivo.kind) {
                // Saves the block message, code and panel host locally, then shows the full block
                // screen with title, QR, logo and reseller id. A failure while saving or posting
                // drops to the local fallback.
                InitialSplashActivity.DeviceCheckKind.BLOCKED -> {
                    try {
                        val msg = decisaoDispositivo.blockMessage.ifBlank { activity.montarMensagemBloqueioPadrao() }
                        activity.salvarBloqueioDispositivoLocal(msg, decisaoDispositivo.blockCode, hostAtualPanel)
                        activity.runOnUiThread {
                            if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                            activity.irTelaDispositivoBloqueado(
                                msg = msg,
                                code = decisaoDispositivo.blockCode,
                                title = decisaoDispositivo.blockTitle,
                                qrUrl = decisaoDispositivo.blockQrUrl,
                                logoUrl = decisaoDispositivo.blockLogoUrl,
                                showQr = decisaoDispositivo.blockShowQr,
                                revendedorId = decisaoDispositivo.revendedorId
                            )
                        }
                        return
                    } catch (_: Exception) {
                        abrirTelaPorEstadoLocal()
                        return
                    }
                }
                // Clears any stored block, then queries the account status with the credentials
                // the device check returned. A null status is treated as not expired.
                InitialSplashActivity.DeviceCheckKind.VALIDATED -> {
                    try {
                        activity.limparBloqueioDispositivoLocal()
                        val statusPainel = activity.consultarStatusXtream(decisaoDispositivo.dns, decisaoDispositivo.user, decisaoDispositivo.pass)
                        // Only a non-null status flagged expired shows the expired-account screen,
                        // and it uses the panel's credentials, not the preference ones.
                        if (statusPainel != null && statusPainel.isExpired) {
                            activity.runOnUiThread {
                                if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                                activity.irTelaContaVencida(
                                    dns = decisaoDispositivo.dns,
                                    user = decisaoDispositivo.user,
                                    pass = decisaoDispositivo.pass,
                                    vencimento = statusPainel.expirationText
                                )
                            }
                            return
                        }
                        // Compares the panel's credentials with the preference values read at the
                        // start. For example, the same host and user with a new password counts as
                        // changed and routes to auto-login instead of home.
                        val mudouCredenciais = decisaoDispositivo.dns != dns || decisaoDispositivo.user != user || decisaoDispositivo.pass != pass
                        if (mudouCredenciais) {
                            // The new credentials are saved before the auto-login screen opens
                            // with the client name, contact, expiry and host list.
                            activity.salvarCredenciaisLocaisSeNecessario(decisaoDispositivo.dns, decisaoDispositivo.user, decisaoDispositivo.pass)
                            activity.runOnUiThread {
                                if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                                activity.irLoginUIComAutoLogin(
                                    dns = decisaoDispositivo.dns,
                                    user = decisaoDispositivo.user,
                                    pass = decisaoDispositivo.pass,
                                    clienteNome = decisaoDispositivo.nome,
                                    whatsapp = decisaoDispositivo.whatsapp,
                                    vencimento = decisaoDispositivo.vencimento,
                                    dnsList = decisaoDispositivo.dnsList,
                                    revendedorId = decisaoDispositivo.revendedorId
                                )
                            }
                            return
                        }
                        activity.salvarCredenciaisLocaisSeNecessario(decisaoDispositivo.dns, decisaoDispositivo.user, decisaoDispositivo.pass)
                    } catch (_: Exception) {
                        abrirTelaPorEstadoLocal()
                        return
                    }
                    // The update check is best effort and runs before home is posted.
                    try { activity.verificarAtualizacaoAutomatica() } catch (_: Exception) {}
                    // If invoke runs on the UI thread, runOnUiThread runs the lambda at once and
                    // its exceptions reach this catch. Otherwise, only failures in posting it do.
                    try {
                        activity.runOnUiThread {
                            if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                            activity.irHomeUI()
                        }
                    } catch (_: Exception) {
                        abrirTelaPorEstadoLocal()
                    }
                    return
                }
                // No subscription for the device: the stored block is cleared, and a failure there
                // goes to the local fallback. The saved auth session, not the preferences, is
                // tried next.
                InitialSplashActivity.DeviceCheckKind.NO_SUBSCRIPTION -> {
                    try { activity.limparBloqueioDispositivoLocal() } catch (_: Exception) {
                        abrirTelaPorEstadoLocal()
                        return
                    }
                    val credenciaisSalvas = try { AuthSessionManager.getSavedCredentials(activity) } catch (_: Exception) { null }
                    if (credenciaisSalvas != null && credenciaisSalvas.isComplete()) {
                        try {
                            // Fast path: a recent validation plus cache_pronto opens home from the
                            // cache without calling validarCredenciaisSalvas. It uses irHomeUI
                            // when abrirHomeRapidoDoCache returns false.
                            if (sessaoLocalValidadaRecentemente && activity.getSharedPreferences("iptv", Context.MODE_PRIVATE).getBoolean("cache_pronto", false)) {
                                activity.salvarCredenciaisLocaisSeNecessario(credenciaisSalvas.dns, credenciaisSalvas.username, credenciaisSalvas.password)
                                activity.runOnUiThread {
                                    if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                                    if (!activity.abrirHomeRapidoDoCache()) activity.irHomeUI()
                                }
                                return
                            }
                            val statusSalvo = activity.validarCredenciaisSalvas(credenciaisSalvas.dns, credenciaisSalvas.username, credenciaisSalvas.password)
                            // A recent local validation lets home open even when this validation
                            // did not succeed, as long as it did not throw.
                            if (statusSalvo.ok || sessaoLocalValidadaRecentemente) {
                                activity.salvarCredenciaisLocaisSeNecessario(credenciaisSalvas.dns, credenciaisSalvas.username, credenciaisSalvas.password)
                                activity.runOnUiThread {
                                    if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                                    activity.irHomeUI()
                                }
                                return
                            }
                            // The validation's expiry text is preferred; a blank one falls back to
                            // the expiry stored with the saved credentials.
                            if (statusSalvo.expired) {
                                activity.runOnUiThread {
                                    if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                                    activity.irTelaContaVencida(
                                        dns = credenciaisSalvas.dns,
                                        user = credenciaisSalvas.username,
                                        pass = credenciaisSalvas.password,
                                        vencimento = statusSalvo.expirationText.ifBlank { credenciaisSalvas.vencimento }
                                    )
                                }
                                return
                            }
                            // Neither valid, recent nor expired: the stored credential state is
                            // cleared, and control falls through to login.
                            activity.limparEstadoCredenciaisInvalidas()
                        } catch (_: Exception) {
                            abrirTelaPorEstadoLocal()
                            return
                        }
                    }
                    // Reached when the saved credentials are absent or incomplete, or after
                    // invalid ones were cleared.
                    try {
                        activity.runOnUiThread {
                            if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                            activity.irLoginUI()
                        }
                    } catch (_: Exception) {
                        abrirTelaPorEstadoLocal()
                    }
                    return
                }
                // The device check gave no answer. The priority is the same as the local fallback,
                // but when neither a fresh block nor a recent preference session applies, it falls
                // through to validating the preference credentials instead of opening login.
                InitialSplashActivity.DeviceCheckKind.UNAVAILABLE -> {
                    try {
                        if (bloqueioLocal.isFresh()) {
                            activity.runOnUiThread {
                                if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                                activity.irTelaDispositivoBloqueado(msg = bloqueioLocal.message.ifBlank { activity.montarMensagemBloqueioPadrao() }, code = bloqueioLocal.code)
                            }
                            return
                        }
                        if (dns.isNotBlank() && user.isNotBlank() && pass.isNotBlank() && sessaoLocalValidadaRecentemente) {
                            activity.runOnUiThread {
                                if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                                activity.irHomeUI()
                            }
                            return
                        }
                    } catch (_: Exception) {
                        abrirTelaPorEstadoLocal()
                        return
                    }
                }
                else -> Unit
            }

            // Only UNAVAILABLE and kinds without a branch of their own reach this point, since the
            // other branches return. The status is null when any preference value is blank, and a
            // throwing validation goes to the local fallback.
            val statusLocalPrimario = try {
                if (dns.isBlank() || user.isBlank() || pass.isBlank()) null else activity.validarCredenciaisSalvas(dns, user, pass)
            } catch (_: Exception) {
                abrirTelaPorEstadoLocal()
                return
            }

            // Home opens when validation succeeded or the session was validated recently. A null
            // status skips this even when the session is recent.
            if (statusLocalPrimario != null && (statusLocalPrimario.ok || sessaoLocalValidadaRecentemente)) {
                try { activity.verificarAtualizacaoAutomatica() } catch (_: Exception) {}
                try {
                    activity.runOnUiThread {
                        if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        activity.irHomeUI()
                    }
                } catch (_: Exception) {
                    abrirTelaPorEstadoLocal()
                }
                return
            }

            // Here the validation failed and the session is not recent. An expired account shows
            // the expired screen with the preference credentials; otherwise the stored credential
            // state is cleared before login.
            if (statusLocalPrimario != null && !sessaoLocalValidadaRecentemente) {
                if (statusLocalPrimario.expired) {
                    try {
                        activity.runOnUiThread {
                            if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                            activity.irTelaContaVencida(
                                dns = dns,
                                user = user,
                                pass = pass,
                                vencimento = statusLocalPrimario.expirationText
                            )
                        }
                    } catch (_: Exception) {
                        abrirTelaPorEstadoLocal()
                    }
                    return
                } else {
                    try {
                        activity.limparEstadoCredenciaisInvalidas()
                    } catch (_: Exception) {
                        abrirTelaPorEstadoLocal()
                        return
                    }
                }
            }

            // Final default: login with default arguments, reached with blank preference
            // credentials or after invalid ones were cleared.
            try {
                activity.runOnUiThread {
                    if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    activity.irLoginUI()
                }
            } catch (_: Exception) {
                abrirTelaPorEstadoLocal()
            }
        }
    }

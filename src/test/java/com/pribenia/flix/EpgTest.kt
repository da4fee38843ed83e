/*
 * Exercises the programme guide end to end against a local StubServer. This covers the short EPG
 * fetch, the XMLTV cache kept by EPGCacheService, the guide dialog and its adapter, and reminders
 * fired through AlarmManager. It also covers the daily cache scheduler and the schedule and
 * recording stores. Expected titles and times are not fixed in the tests: stubGuide reads them
 * from the stub's get_simple_data_table answer, and the programme on air is found against the real
 * clock, so the checks hold at any time of day. Background work is awaited by idling the main
 * looper in waitUntil, and services the app starts are run by hand through
 * runStartedGuideCacheService.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use takes the shadow of the current AlarmManager anew.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private lateinit var server: StubServer

    /** One programme of the stub's guide (seconds). */
    private data class Prog(val title: String, val start: Long, val stop: Long)

    @Before
    fun start() {
        /**
         * The session is saved with the stub's base URL, so every guide request in these tests
         * goes to the local server.
         */
        resetProcessState()
        server = StubServer.start(0)
        AuthSessionManager.saveSession(app, server.baseUrl(), "teste", "teste123")
    }

    @After
    fun stop() = server.stop()

    /**
     * The channel's stream id is also the stub's stream id, and the URL follows the
     * live/user/password/id.ts shape.
     */
    private fun channel(id: Int, name: String) =
        LiveItem(name, "", "${server.baseUrl()}/live/teste/teste123/$id.ts", "", "Canais", id)

    /** The stub's whole guide of a channel, read straight from it. */
    private fun stubGuide(streamId: Int): List<Prog> {
        val url = "${server.baseUrl()}/player_api.php?username=teste&password=teste123&action=get_simple_data_table&stream_id=$streamId"
        // The stub returns epg_listings rows with Base64 titles; they are decoded here so they
        // compare with the text the app shows.
        val rows = JSONObject(OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() })
            .getJSONArray("epg_listings")
        return (0 until rows.length()).map { rows.getJSONObject(it) }.map {
            Prog(String(Base64.decode(it.getString("title"), Base64.DEFAULT)), it.getLong("start_timestamp"), it.getLong("stop_timestamp"))
        }
    }

    /**
     * The start is inclusive and the stop exclusive; the result is -1 when no programme covers
     * now, which makes guide[onAir] fail.
     */
    private fun onAirIndex(guide: List<Prog>): Int {
        val now = System.currentTimeMillis() / 1000L
        return guide.indexOfFirst { now >= it.start && now < it.stop }
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Polls for up to thirty seconds, idling the main looper before each check so posted
        // callbacks have run; on timeout, check throws with the name of what was awaited.
        val end = System.currentTimeMillis() + 30_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Runs the next service the app started, as Android would, to its end. */
    private fun runStartedGuideCacheService(): Intent {
        // Fails if the next started service is another class, since the queue is consumed in
        // order.
        val intent = shadowOf(app).nextStartedService
        assertEquals(EPGCacheService::class.java.name, intent.component?.className)
        val controller = Robolectric.buildService(EPGCacheService::class.java, intent).create().startCommand(0, 1)
        // The service ends its work with stopSelf for start id 1, the id passed to startCommand.
        waitUntil("guide cache service") { shadowOf(controller.get()).stopSelfId == 1 }
        controller.destroy()
        return intent
    }

    /**
     * Matches alarms by the receiver class of their saved PendingIntent, so alarms meant for other
     * receivers are ignored.
     */
    private fun alarmsFor(receiver: Class<*>): List<ShadowAlarmManager.ScheduledAlarm> =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    private fun rows(list: RecyclerView): List<View> {
        // Creates and binds a holder for every position directly, so all rows exist whether or not
        // the list was ever laid out.
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    @Test
    fun channelShowsNowAndNextFromTheShortEpgAndFromTheCachedGuide() {
        val guide = stubGuide(101)
        val onAir = onAirIndex(guide)

        // The short EPG (get_short_epg) of the player and the channel list.
        var entry: EpgManager.EpgEntry? = null
        // The callback runs when the fetch completes, so waitUntil polls until entry is set.
        EpgManager.fetchEpgAsync(channel(101, "Jornal 24 Horas HD"), server.baseUrl(), "teste", "teste123") { entry = it }
        waitUntil("short EPG") { entry != null }
        assertEquals(guide[onAir].title, entry!!.currentProgram)
        assertEquals(guide[onAir + 1].title, entry!!.nextProgram)
        // Start times are compared through formatTs, the formatter the entry uses, so the check
        // does not depend on the time zone.
        assertEquals(EpgManager.formatTs(guide[onAir].start), entry!!.currentStart)

        // The XMLTV guide kept in the cache file, matched by the channel's name.
        assertTrue(EPGCacheService.update(app, force = true))
        val state = LiveEpgManager.getBestChannelState(app, IPTVRepo(app), OkHttpClient(), "Jornal 24 Horas HD")
        assertEquals(guide[onAir].title, state.now?.title)
        // Cached times are in milliseconds while the stub's are in seconds, hence the factor 1000.
        assertEquals(guide[onAir].start * 1000L, state.now?.startTime)
        assertEquals(guide[onAir + 1].title, state.next?.title)
    }

    @Test
    fun guideListsTheDaysProgrammesWithTheCurrentOneMarked() {
        val guide = stubGuide(201)
        val onAir = onAirIndex(guide)
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        var chosen: EpgManager.EpgListing? = null
        EpgGuideDialog.show(screen, channel(201, "Esporte Total HD"), server.baseUrl(), "teste", "teste123") { chosen = it }
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerGuidePrograms)
        // The adapter is set only once the guide has loaded, which marks the end of the fetch.
        waitUntil("guide") { list.adapter != null }

        assertEquals("Esporte Total HD", dialog.findViewById<TextView>(R.id.txtGuideChannelName).text.toString())
        val shown = rows(list)
        assertEquals(guide.map { it.title }, shown.map { it.text(R.id.txtGuideTitle) })
        assertEquals(
            "${EpgManager.formatTs(guide[0].start)} - ${EpgManager.formatTs(guide[0].stop)}",
            shown[0].text(R.id.txtGuideTime)
        )
        // Only the programme on air carries the badge and the progress bar.
        assertEquals(listOf(onAir), shown.indices.filter { shown[it].findViewById<View>(R.id.txtGuideNowBadge).visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, shown[onAir].findViewById<View>(R.id.viewGuideProgressTrack).visibility)

        // Choosing a later programme closes the guide and hands it to the screen to schedule.
        shown[onAir + 1].findViewById<View>(R.id.txtGuideTitle).performClick()
        assertFalse(dialog.isShowing)
        // The listing keeps the encoded title, so decodeTitle is needed to compare it;
        // startTimestamp stays in seconds.
        assertEquals(guide[onAir + 1].title, EpgManager.decodeTitle(chosen?.title))
        assertEquals(guide[onAir + 1].start, chosen?.startTimestamp)
    }

    @Test
    fun channelWithoutEpgShowsTheEmptyGuide() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The stub has no programmes for stream 502, so the dialog must end in its empty state.
        EpgGuideDialog.show(screen, channel(502, "Canal Adulto XXX 2"), server.baseUrl(), "teste", "teste123") { }
        val dialog = ShadowDialog.getLatestDialog()
        val empty = dialog.findViewById<TextView>(R.id.txtGuideEmpty)
        waitUntil("empty guide") { empty.visibility == View.VISIBLE }
        assertEquals("Sem programação disponível", empty.text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.recyclerGuidePrograms).visibility)
        // The status line is cleared once loading ends, leaving only the empty text.
        assertEquals("", dialog.findViewById<TextView>(R.id.txtGuideStatus).text.toString())
    }

    @Test
    fun reminderFiresAtTheProgrammeStartAndOpensTheChannel() {
        val next = stubGuide(102).let { it[onAirIndex(it) + 1] }
        val canal = channel(102, "Notícias Agora")
        val repo = IPTVRepo(app)
        // Times are stored in milliseconds; id 0 is replaced by the id the repo returns before
        // scheduling, through copy.
        val item = EPGAgendamento(0, canal.nome, canal.logo, canal.url, next.title, next.start * 1000L, next.stop * 1000L, "agendado")
        val id = repo.salvarAgendamentoEPG(item)
        EPGScheduler.schedule(app, item.copy(id = id))

        // single() fails if scheduling created no alarm for the reminder receiver, or more than
        // one.
        val alarm = alarmsFor(EPGAlarmReceiver::class.java).single()
        assertEquals(next.start * 1000L, alarm.triggerAtTime)
        // Firing delivers the broadcast, and idling the looper lets the receiver show its toast
        // and start the player.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Programa agendado: Notícias Agora", ShadowToast.getTextOfLatestToast())
        val player = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivityTv::class.java.name, player.component?.className)
        assertEquals(canal.url, player.getStringExtra("url"))
        assertEquals("Notícias Agora", player.getStringExtra("canal_nome"))
        // These extras tell the player that a reminder opened it and which programme start it was
        // for.
        assertTrue(player.getBooleanExtra("from_epg_schedule", false))
        assertEquals(next.start * 1000L, player.getLongExtra("epg_start", 0L))
    }

    @Test
    fun guideCacheIsDownloadedOnItsScheduleAndUsedOffline() {
        val guide = stubGuide(301)
        val onAir = onAirIndex(guide)
        // The scheduler and the cache service keep their flags in the iptv preferences, which the
        // test reads and edits directly.
        val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)

        // Never downloaded: the trigger starts the service, which stores the guide and arms the next day.
        assertTrue(EpgNodeCacheScheduler.triggerIfDue(app))
        assertTrue(runStartedGuideCacheService().getBooleanExtra("force", false))
        assertTrue(EPGCacheService.epgCacheFile(app).length() > 2L)
        val next = alarmsFor(EpgNodeCacheReceiver::class.java).single()
        // The next alarm lies between 23 and 24 hours after the check.
        assertTrue(next.triggerAtTime - System.currentTimeMillis() in 23L * 3600_000L..24L * 3600_000L)

        // With the server gone the channel's programme still comes from the stored guide.
        server.stop()
        // With the stub stopped any network fetch fails, so the programme can only come from the
        // stored file.
        val state = LiveEpgManager.getBestChannelState(app, IPTVRepo(app), OkHttpClient(), "Mundo Kids")
        assertEquals(guide[onAir].title, state.now?.title)

        // A day later the alarm starts the refresh; offline it fails, keeps the old guide and stays due.
        val stored = EPGCacheService.epgCacheFile(app).readText()
        // Moving the last success back 25 hours makes the cache overdue before the alarm fires.
        prefs.edit().putLong("epg_node_cache_last_success", System.currentTimeMillis() - 25L * 3600_000L).apply()
        alarms.fireAlarm(next)
        shadowOf(Looper.getMainLooper()).idle()
        runStartedGuideCacheService()
        // The failed download leaves the file exactly as before, keeps the due flag set for a
        // later try and clears the running flag; the default true makes a missing running flag
        // fail the check.
        assertEquals(stored, EPGCacheService.epgCacheFile(app).readText())
        assertTrue(prefs.getBoolean("epg_node_cache_due", false))
        assertFalse(prefs.getBoolean("epg_download_running", true))
    }

    @Test
    fun guideRefreshIsNotStartedWhileNotDueOrWhileDownloading() {
        val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        // A success one hour ago is not yet due.
        prefs.edit().putLong("epg_node_cache_last_success", System.currentTimeMillis() - 3600_000L).apply()
        assertFalse(EpgNodeCacheScheduler.triggerIfDue(app))
        // Even when marked due, a download already running blocks a second start.
        prefs.edit().putBoolean("epg_node_cache_due", true).putBoolean("epg_download_running", true).apply()
        assertFalse(EpgNodeCacheScheduler.triggerIfDue(app))
        // Neither refused trigger started a service.
        assertNull(shadowOf(app).nextStartedService)
        // Without "force" a fresh stored guide is kept as it is.
        assertTrue(EPGCacheService.update(app, force = true))
        // Right after the forced download the cache is fresh, so an unforced update returns false.
        assertFalse(EPGCacheService.update(app, force = false))
    }

    @Test
    fun guideMarksTheProgrammeOnAirWithItsEndExcluded() {
        // The adapter gets the fixed clock value t instead of the real time; Antes ends exactly at
        // t, so it is neither on air nor past, while Cedo, which ended before t, is dimmed to
        // 0.64.
        val t = 1_800_000_000L
        val programmes = listOf(
            EpgManager.EpgListing(title = "Cedo", startTimestamp = t - 7200, stopTimestamp = t - 3600),
            EpgManager.EpgListing(title = "Antes", startTimestamp = t - 3600, stopTimestamp = t),
            EpgManager.EpgListing(title = "Agora", startTimestamp = t, stopTimestamp = t + 1800),
            EpgManager.EpgListing(title = "Depois", startTimestamp = t + 1800, stopTimestamp = t + 3600)
        )
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(screen).apply {
            layoutManager = LinearLayoutManager(screen)
            adapter = EpgGuideAdapter(programmes, t) { }
        }
        val shown = rows(list)
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE), shown.map { it.findViewById<View>(R.id.txtGuideNowBadge).visibility })
        // Only a programme that ended before this second is drawn as past, not the one ending at it.
        assertEquals(listOf(0.64f, 1f, 1f, 1f), shown.map { it.alpha })
        // A plain title made of Base64 letters keeps its text.
        assertEquals("Telejornal", EpgManager.decodeTitle("Telejornal"))
    }

    @Test
    fun channelGuideShowsAnUpcomingProgrammeOnlyWithinTenMinutes() {
        val now = System.currentTimeMillis()
        val min = 60_000L
        // Caches two programmes under the name: one that ended five minutes ago and one that
        // starts in five.
        EPGCacheRepo(app).mergeProgramsForChannel(
            "Canal Teste",
            listOf(
                EPGCacheRepo.EPGItemLocal("Encerrado", now - 65 * min, now - 5 * min),
                EPGCacheRepo.EPGItemLocal("Em breve", now + 5 * min, now + 65 * min)
            )
        )
        // Nothing is on air, but a programme starting within ten minutes is shown as now.
        val soon = LiveEpgManager.resolveDisplayState(app, IPTVRepo(app), OkHttpClient(), "Canal Teste")
        assertEquals("Em breve", soon.now?.title)

        EPGCacheRepo(app).mergeProgramsForChannel(
            "Canal Tarde",
            listOf(
                EPGCacheRepo.EPGItemLocal("Encerrado", now - 65 * min, now - 5 * min),
                EPGCacheRepo.EPGItemLocal("Mais tarde", now + 20 * min, now + 80 * min)
            )
        )
        // Twenty minutes is beyond that window, so now stays null and the programme appears only
        // as next.
        val later = LiveEpgManager.resolveDisplayState(app, IPTVRepo(app), OkHttpClient(), "Canal Tarde")
        assertNull(later.now)
        assertEquals("Mais tarde", later.next?.title)
    }

    @Test
    fun expiredRemindersAreDroppedAndOnlyFutureOnesAreRearmed() {
        val repo = IPTVRepo(app)
        val now = System.currentTimeMillis()
        val url = "${server.baseUrl()}/live/teste/teste123/103.ts"
        repo.salvarAgendamentoEPG(EPGAgendamento(0, "Canal Economia", "", url, "Mercado Hoje", now - 7_200_000L, now - 3_600_000L, "agendado"))
        val futuro = repo.salvarAgendamentoEPG(EPGAgendamento(0, "Canal Economia", "", url, "Empreender", now + 3_600_000L, now + 7_200_000L, "agendado"))

        // Rescheduling deletes the reminder whose end has passed and arms a single alarm at the
        // start of the future one.
        EPGScheduler.rescheduleAllNow(app)
        assertEquals(listOf("Empreender"), repo.listarAgendamentosEPG().map { it.titulo })
        val alarm = alarmsFor(EPGAlarmReceiver::class.java).single()
        assertEquals(now + 3_600_000L, alarm.triggerAtTime)

        // Cancelling by the saved id removes that alarm.
        EPGScheduler.cancel(app, futuro)
        assertTrue(alarmsFor(EPGAlarmReceiver::class.java).isEmpty())
    }

    @Test
    fun schedulesAndRecordingsKeepOneEntryEachInTheirOrder() {
        // A schedule is identified by channel and start time, not by title: the second Tarde is
        // refused.
        fun program(channelId: Int, start: Long, title: String) =
            ScheduleManager.ScheduledProgram(channelId, "Canal $channelId", "", title, "", "", start, 1L)
        assertTrue(ScheduleManager.add(app, program(101, 2_000L, "Tarde")))
        assertTrue(ScheduleManager.add(app, program(101, 1_000L, "Manhã")))
        assertFalse(ScheduleManager.add(app, program(101, 2_000L, "Tarde de novo")))
        assertTrue(ScheduleManager.add(app, program(102, 3_000L, "Outro canal")))
        // The list is ordered by start time, 1000, 2000, 3000, not by insertion order.
        assertEquals(listOf("Manhã", "Tarde", "Outro canal"), ScheduleManager.getSchedules(app).map { it.programTitle })
        assertTrue(ScheduleManager.isScheduled(app, 102, 3_000L))
        // Removal matches on channel and start, so an empty title still removes Tarde.
        ScheduleManager.remove(app, program(101, 2_000L, ""))
        assertEquals(listOf("Manhã", "Outro canal"), ScheduleManager.getSchedules(app).map { it.programTitle })

        fun recording(id: String, uri: String) = RecordingStore.RecordingEntry(id, "Canal", "$id.ts", uri, 1L, 10L)
        // The newest recording leads the list, as the order c, b below shows.
        RecordingStore.addRecording(app, recording("a", "content://gravacoes/a"))
        RecordingStore.addRecording(app, recording("b", "content://gravacoes/b"))
        // The same file saved again under another id replaces its entry and moves to the top.
        RecordingStore.addRecording(app, recording("c", "content://gravacoes/a"))
        assertEquals(listOf("c", "b"), RecordingStore.listRecordings(app).map { it.id })
        // Removes by uri alone, with no id given.
        RecordingStore.removeRecording(app, uri = "content://gravacoes/b")
        assertEquals(listOf("c"), RecordingStore.listRecordings(app).map { it.id })
    }
}

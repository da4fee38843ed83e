/*
 * Robolectric tests of the kids home against a stub catalogue server that is started before each
 * test and stopped after it. Most tests reach the screen through openKids, which logs in, opens
 * the home panel on its kids section, clicks the hub's "all" button and waits for the grid to
 * fill. The tests then read the grid adapter, the category list, the games row and the Intents the
 * screen starts. The last test skips the UI and parses the JSON that KidsHomeCacheBuilder builds
 * from IPTVRepo.
 */
package com.pribenia.flix

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The kids home (KidsContentActivity), reached from the home panel's kids hub, over the synced stub catalogue. */
@RunWith(RobolectricTestRunner::class)
class KidsTest {
    /**
     * lateinit because each test gets a fresh stub in start(), which stop() shuts down after that
     * test.
     */
    private lateinit var server: StubServer
    private val driver = AppDriver()
    private val app = driver.app

    @Before
    fun start() {
        server = startPanelStub()
    }

    @After
    fun stop() {
        server.stop()
    }

    /** From the home panel's kids section: its hub's "all" opens the kids home. */
    private fun openKids(): KidsContentActivity {
        driver.loggedInWithCatalogue(server)
        // The "start_section" extra opens the panel on its kids section, so the hub's "all" button
        // exists; settle lets that screen finish loading before the click.
        driver.start(android.content.Intent(app, VxCorePanelActivity::class.java).putExtra("start_section", "kids")).settle()
        driver.current!!.findViewById<View>(R.id.btnCatalogHubAll).performClick()
        // The elvis gives 0 while the current screen is not KidsContentActivity or has no adapter
        // yet, so the wait ends only once the grid holds at least one title.
        driver.until { (it.current as? KidsContentActivity)?.grid()?.adapter?.count ?: 0 > 0 }
        return driver.current as KidsContentActivity
    }

    private fun KidsContentActivity.grid() = findViewById<GridView>(R.id.gridKids)
    /**
     * Reads every grid item through KidsEntry, so the list keeps the grid's order.
     */
    private fun KidsContentActivity.titles() = (0 until grid().adapter.count).map { KidsContentActivity.KidsEntry(grid().adapter.getItem(it) as KidsContentAdapter.Item).title() }
    private fun KidsContentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun kidsHomeShowsOnlyKidsTitlesInOrderAndOpensTheirDetails() {
        val kids = openKids()
        // The expected titles are the stub's movies in category 12 plus its series in category 21,
        // compared after sorting with the builder's own normalize.
        val expected = server.table("movies").filter { it["category_id"] == "12" }.map { it["name"]!! } +
            server.table("series").filter { it["category_id"] == "21" }.map { it["name"]!! }
        assertEquals(expected.sortedBy(KidsHomeCacheBuilder::normalize), kids.titles())
        // Each bucket of the stub's eight titles is under six, so all of them fold into "Diversão Kids".
        val categories = kids.findViewById<ListView>(R.id.listKidsCategories).adapter
        assertEquals(listOf("Todos (8)", "Diversão kids (8)"), (0 until categories.count).map { categories.getItem(it) })

        // The click position comes from titles(), so the test does not depend on where the sort
        // places each title; each nextStartedActivity call takes the Intent that the click just
        // before it queued.
        kids.grid().performItemClick(null, kids.titles().indexOf("Bichos Desenhos"), 0)
        val series = shadowOf(kids).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, series.component?.className)
        assertEquals("2004", series.getStringExtra("series_id"))
        kids.grid().performItemClick(null, kids.titles().indexOf("Super Pets"), 0)
        val movie = shadowOf(kids).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, movie.component?.className)
        assertEquals("${server.baseUrl()}/movie/teste/teste123/1024.mp4", movie.getStringExtra("url"))
    }

    @Test
    fun gamesShelfListsPlatformsByGameCountThenNameAndOpensTheGameScreen() {
        // Seeded before openKids so the screen finds these games: GBA 2, SNES 2, Mega Drive 1, PS1
        // 1; equal counts are then ordered by name.
        IPTVRepo(app).saveRetroGamesHomeCache(
            listOf("SNES", "GBA", "SNES", "Mega Drive", "GBA", "PS1").mapIndexed { i, p -> RetroHomeGameItem("Jogo $i", "", p, "jogo-$i") }
        )
        val kids = openKids()
        val row = kids.findViewById<LinearLayout>(R.id.rowKidsGames)
        val buttons = (0 until row.childCount).map { row.getChildAt(it) as Button }
        assertEquals(listOf("GBA (2)", "SNES (2)", "Mega Drive (1)", "PS1 (1)"), buttons.map { it.text.toString() })
        // Index 2 is "Mega Drive (1)", whose platform extra is expected in lowercase with a
        // hyphen.
        buttons[2].performClick()
        val game = shadowOf(kids).nextStartedActivity
        assertEquals(TFA17::class.java.name, game.component?.className)
        assertEquals("mega-drive", game.getStringExtra("platform"))
    }

    @Test
    fun kidsSearchFindsKidsTitlesOnlyWithItsCountsAndAnEmptyState() {
        val kids = openKids()
        val search = kids.findViewById<EditText>(R.id.edtKidsSearch)
        search.setText("bichos")
        // Search results arrive after the text change, so the test waits instead of asserting at
        // once.
        driver.until { kids.titles() == listOf("Bichos Desenhos") }
        assertEquals("Filmes: 0 · Séries: 1", kids.text(R.id.txtKidsSearchCount))
        // A movie outside the kids categories is not found here.
        search.setText("resgate")
        driver.until { kids.grid().adapter.count == 0 }
        assertEquals("Filmes: 0 · Séries: 0", kids.text(R.id.txtKidsSearchCount))
        assertEquals(View.VISIBLE, kids.findViewById<View>(R.id.txtKidsEmpty).visibility)
        search.setText("")
        // An empty query brings back all eight kids titles.
        driver.until { kids.grid().adapter.count == 8 }
    }

    @Test
    fun bucketsOfSixOrMoreStandFirstInTheFixedOrderAndSmallerOnesFoldIntoDiversaoKids() {
        val repo = IPTVRepo(app)
        // Six movies in one category reach the threshold of six, so they are expected under
        // "Pré-escola"; the seventh, "Super Pets", is expected to fold into "Diversão Kids".
        val preschool = (1..6).map { MovieItem("Peppa Pig $it", "", "http://srv/movie/u/p/$it.mp4", "Infantil", "$it") }
        repo.replaceMovies(listOf(Category("1", "Infantil")), preschool + MovieItem("Super Pets", "", "http://srv/movie/u/p/9.mp4", "Infantil", "9"))
        val home = org.json.JSONObject(KidsHomeCacheBuilder.build(repo).json)
        val names = home.getJSONArray("categorias")
        assertEquals(listOf("Todos", "Pré-escola", "Diversão Kids"), (0 until names.length()).map { names.getString(it) })
        assertEquals(6, home.getJSONObject("counts").getInt("Pré-escola"))
        assertEquals("Super Pets", home.getJSONObject("data").getJSONArray("Diversão Kids").getJSONObject(0).getString("nome"))
    }
}

/*
 * Pins the Room database the IR tab shares with other screens. Every DAO must write a row and read
 * it back. RemoteDao keeps small profiles inline as JSON and moves large ones to blob files. Move,
 * touch, rename and save must keep positions and recency consistent. Each test takes the app-wide
 * instance from RemoteDatabase.get, so setUp and tearDown both reset it, and every test starts and
 * ends with an empty store. One test also builds a bare in-memory database to cover the path with
 * no blob directory.
 */
package dev.ralvilia

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import dev.ralvilia.ir.IrButton
import dev.ralvilia.ir.RemoteProfile
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The Room database the IR tab stores its remotes in, and RemoteDao's storage rules. */
@RunWith(AndroidJUnit4::class)
class IrDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = resetRemoteDatabase()

    // Another test class may leave the app-wide database open on its own files.
    @Before
    fun setUp() = resetRemoteDatabase()

    /**
     * Builds a profile with keys K0 up to K(n-1) plus POWER; `it % 256` keeps every command inside
     * a byte, so 1200 keys wrap through 0..255 instead of growing past it.
     */
    private fun profile(id: String, buttons: Int = 1) = RemoteProfile(
        version = 1, id = id, name = "Remote $id", deviceType = "TV", brand = "LG", protocol = "NEC", address = 4,
        buttons = (0 until buttons).associate { "K$it" to IrButton(command = it % 256) } + ("POWER" to IrButton(command = 8)),
    )

    @Test
    fun databaseOpensWithEveryTable() = runBlocking {
        val db = RemoteDatabase.get(context)
        // The second argument of save becomes the remote's lastUsed, as IrTabTest reads back after
        // saving with 1.
        db.remotes().save(profile("a"), 5)
        db.computers().save(ComputerRow("pc", "Desk", "192.168.1.5", 4000, "", 7))
        db.scenes().save(SceneRow.from(Scene("s1", "Evening", steps = listOf(SceneStep(StepKind.WAIT, delayMs = 10)))))
        db.actions().append(ActionRecord(type = "ir.press", target = "LG", timestamp = 9, result = "queued"))
        assertEquals(listOf("a"), db.remotes().ordered().map { it.id })
        assertEquals("Desk", db.computers().all().single().name)
        assertEquals("Evening", db.scenes().find("s1")!!.scene().name)
        // ActionRecord is built without an id, yet the first appended row reads back with id 1, so
        // the table assigns ids.
        assertEquals(1L, db.actions().list().single().id)
    }

    @Test
    fun profilesStayInlineOrMoveToBlobs() = runBlocking {
        val dao = RemoteDatabase.get(context).remotes()
        val small = profile("small")
        // 1200 keys make the encoded profile large enough to leave the row, while one key stays
        // inline.
        val large = profile("large", buttons = 1200)
        dao.save(small, 1)
        dao.save(large, 2)
        // An inline row holds the profile JSON itself, so it begins with the version field.
        assertTrue(dao.find("small")!!.profile.startsWith("{\"version\""))
        val blobRow = dao.find("large")!!
        val blob = File(context.filesDir, "remote_profiles/${blobFileName("large")}")
        // A blob row holds only a reference naming its file under filesDir/remote_profiles, the
        // name coming from blobFileName.
        assertTrue(blob.exists() && blobRow.profile.contains("\"file\":\"${blob.name}\""))
        // The row alone gives a summary without buttons; loadProfile reads the blob.
        assertEquals(emptyMap<String, IrButton>(), blobRow.decodeSummary()!!.buttons)
        assertEquals(large, dao.loadProfile(blobRow))
        assertEquals(small, dao.findFull("small"))
        dao.delete("large")
        // Deleting the row also removes its blob file.
        assertFalse(blob.exists())
        assertNull(dao.find("large"))

        // A DAO with no blob directory keeps the gzip in the row itself.
        val bare = Room.inMemoryDatabaseBuilder(context, RemoteDatabase::class.java).build()
        bare.remotes().save(large, 3)
        val inline = bare.remotes().find("large")!!
        // With no blob directory, the large profile is kept gzipped in the row under gzB64, and
        // loadProfile still returns the full profile.
        assertTrue(inline.profile.contains("\"gzB64\""))
        assertEquals(large, bare.remotes().loadProfile(inline))
        bare.close()
    }

    @Test
    fun moveRenumbersAndRenameReachesTheProfile() = runBlocking {
        val dao = RemoteDatabase.get(context).remotes()
        listOf("a", "b", "c").forEachIndexed { i, id -> dao.save(profile(id), i.toLong()) }
        // Moving c up by one swaps it with b, so positions go from a0 b1 c2 to a0 c1 b2.
        dao.move("c", -1)
        assertEquals(listOf("a" to 0, "c" to 1, "b" to 2), dao.ordered().map { it.id to it.position })
        // Moves past either end change nothing: a is already first and b already last, so the
        // order stays a, c, b.
        dao.move("a", -1)
        dao.move("b", 1)
        assertEquals(listOf("a", "c", "b"), dao.observe().first().map { it.id })
        dao.touch("b", 99)
        // touch sets b's last use to 99, above the 0..2 the others were saved with, so recent
        // lists it first.
        assertEquals("b", dao.recent().first().id)
        dao.rename("c", "Bedroom")
        // rename reaches both the full profile and the summary decoded from the row alone.
        assertEquals("Bedroom", dao.findFull("c")!!.name)
        assertEquals("Bedroom", dao.find("c")!!.decodeSummary()!!.name)
        // Saving again keeps the card where it is.
        dao.save(profile("a"), 100)
        // Saving again with a new last-use time keeps the card at position 0 instead of appending
        // it at the end.
        assertEquals(0, dao.find("a")!!.position)
    }
}

/*
 * Checks that DataFrame.readQuestDBJson and the loadQuestDB functions turn a QuestDB JSON result
 * into a frame keyed by row number and column name. That result is a columns list plus a dataset
 * of row arrays. The shared json holds two rows: the first fills every cell, and the second puts
 * null, an empty line string or false in the cells after ts, so one fixture covers values and
 * gaps. Timestamps are checked under each DateTimeHandling against millis, the first row's time in
 * epoch milliseconds.
 */
package org.dralavio.questdb

import java.io.File
import korlibs.time.DateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import org.dralavio.dataframe.DataFrame
import org.junit.jupiter.api.io.TempDir
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.Point

class QuestDBDataFrameTest {
    private val json = """{"columns":[{"name":"ts","type":"TIMESTAMP"},{"name":"sym","type":"SYMBOL"},
        {"name":"geom","type":"VARCHAR"},{"name":"n","type":"LONG"},{"name":"ok","type":"BOOLEAN"}],
        "dataset":[["2024-01-02T03:04:05.678000Z","a","POINT (1 2)",5,true],
                   ["2024-01-02T03:04:06.000000Z",null,"LINESTRING EMPTY",null,false]]}"""
    /**
     * 2024-01-02 is 19724 days after the epoch, 1704153600 seconds; adding 03:04:05 gives
     * 1704164645, and the .678 fraction gives these milliseconds.
     */
    private val millis = 1704164645678L

    @Test
    fun readsEachDateTimeHandling() {
        val expected = mapOf(
            DateTimeHandling.String to "2024-01-02T03:04:05.678000Z",
            DateTimeHandling.Long to millis,
            DateTimeHandling.DateTime to DateTime(millis),
            DateTimeHandling.Instant to Instant.fromEpochMilliseconds(millis),
        )
        for ((handling, value) in expected) {
            val frame = DataFrame.readQuestDBJson(json, handling)
            // Comparing value::class checks that the column reports the class of the values the
            // chosen handling produces, not only the value itself.
            assertEquals(value::class, frame.getColumnClass("ts"), "$handling")
            assertEquals(value, frame.getValueAt(0, "ts"), "$handling")
        }
    }

    @Test
    fun readsGeometriesNullsAndTypedValues() {
        // The third argument names geom; the asserts below expect its text parsed into JTS
        // geometries.
        val frame = DataFrame.readQuestDBJson(json, DateTimeHandling.String, "geom")
        assertEquals(2, frame.rowCount)
        assertEquals(5, frame.columnCount)
        assertEquals(Geometry::class, frame.getColumnClass("geom"))
        val point = frame.getValueAt(0, "geom") as Point
        assertEquals(1.0 to 2.0, point.x to point.y)
        assertNull(frame.getValueAt(1, "geom"), "an empty line string reads as missing")
        assertEquals("a", frame.getValueAt(0, "sym"))
        assertNull(frame.getValueAt(1, "sym"))
        assertEquals(5L, frame.getValueAt(0, "n"))
        assertNull(frame.getValueAt(1, "n"))
        // false must stay false rather than read as missing like the nulls above.
        assertEquals(false, frame.getValueAt(1, "ok"))
    }

    @Test
    fun resultWithoutDatasetHasNoRows() {
        val frame = DataFrame.readQuestDBJson("""{"columns":[{"name":"a","type":"INT"},{"name":"b","type":"UUID"}]}""")
        assertEquals(0, frame.rowCount)
        assertEquals(2, frame.columnCount)
        // UUID gets no specific class, so its column reports Any.
        assertEquals(Any::class, frame.getColumnClass("b"))
        assertEquals(emptyList(), frame.rows().toList())
    }

    @Test
    fun loadsFromFileAndStream(@TempDir dir: File) {
        val file = File(dir, "result.json").apply { writeText(json) }
        runBlocking {
            val fromFile = loadQuestDB(file, DateTimeHandling.Long)
            assertEquals(millis, fromFile.getValueAt(0, "ts"))
            // Without a DateTimeHandling the timestamp comes back as the original string.
            val fromStream = loadQuestDB(file.inputStream())
            assertEquals("2024-01-02T03:04:05.678000Z", fromStream.getValueAt(0, "ts"))
            val deferred = loadQuestDBAync(file.inputStream())
            assertEquals(2, deferred.await().rowCount)
        }
    }
}

/*
 * Runs the writers and readers against one in-process QuestDB server, which the class starts in a
 * temporary folder before its tests and closes after them. Each test writes frames through the
 * server's engine with writeQuestDB, appendQuestDB or QuestDBDataFrameExport, then reads the table
 * back with DataFrame.readQuestDB. Every test uses its own table names because all of them share
 * the one server. frame builds a four-column table from JSON row arrays, and column lists one
 * column's values in row order.
 */
package org.dralavio.questdb

import io.questdb.ServerMain
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDateTime
import org.dralavio.dataframe.AbstractDataFrame
import org.dralavio.dataframe.DataFrame
import org.dralavio.index.DefaultUniqueIndex
import org.dralavio.index.IntegerRangeUniqueIndex
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QuestDBServerTest {
    private lateinit var server: ServerMain

    @BeforeAll
    fun start(@TempDir root: File) {
        server = startQuestDB(root)
    }

    @AfterAll
    fun stop() = server.close()

    /**
     * frame() gives an empty dataset, used below to create a table with no rows.
     */
    private fun frame(vararg rows: String) = DataFrame.readQuestDBJson(
        """{"columns":[{"name":"ts","type":"TIMESTAMP"},{"name":"sym","type":"SYMBOL"},{"name":"price","type":"DOUBLE"},{"name":"n","type":"INT"}],
            "dataset":[${rows.joinToString(",")}]}""", DateTimeHandling.DateTime)

    private fun column(table: String, column: String) =
        DataFrame.readQuestDB("select * from $table").let { back -> back.rows().map { back.getValueAt(it, column) } }

    private val first = """["2024-03-01T09:00:00.000000Z","BTC",61250.5,3]"""
    private val second = """["2024-03-01T09:00:01.000000Z","ETH",3410.25,12]"""

    @Test
    fun writesAndReadsBackOverHttp() {
        frame(first, second).writeQuestDB(server.engine, "trades")
        val back = DataFrame.readQuestDB("select * from trades", DateTimeHandling.Instant)
        assertEquals(listOf("ts", "sym", "price", "n"), back.columns().toList())
        assertEquals(listOf("BTC", "ETH"), back.rows().map { back.getValueAt(it, "sym") })
        assertEquals(3410.25, back.getValueAt(1, "price"))
        assertEquals(12, back.getValueAt(1, "n"))
        // 1709283601000 is 2024-03-01T09:00:01Z: the 19783 days to that date give 1709251200
        // seconds, plus 9 hours and 1 second.
        assertEquals(1709283601000L, (back.getValueAt(1, "ts") as kotlin.time.Instant).toEpochMilliseconds())
    }

    @Test
    fun rejectedQueryGivesEmptyFrame() {
        // A query the server rejects is expected to give an empty frame, not an exception.
        val back = DataFrame.readQuestDB("select * from no_such_table")
        assertEquals(0, back.rowCount)
        assertEquals(0, back.columnCount)
    }

    @Test
    fun writeReplacesAppendAddsAndExportUsesExistingTable() {
        frame(first, second).writeQuestDB(server.engine, "w")
        val columns = DataFrame.readQuestDB("show columns from w")
        // The rows of show columns whose designated cell is true name the designated timestamp,
        // expected to be ts.
        val designated = columns.rows().filter { columns.getValueAt(it, "designated") == true }.map { columns.getValueAt(it, "column") }
        assertEquals(listOf("ts"), designated)

        // A second writeQuestDB replaces the earlier two rows, while appendQuestDB keeps them and
        // adds.
        frame(second).writeQuestDB(server.engine, "w")
        assertEquals(listOf("ETH"), column("w", "sym"))
        frame(first).appendQuestDB(server.engine, "w")
        assertEquals(listOf("BTC", "ETH"), column("w", "sym"))
        // initialize = false writes into the existing table and keeps its rows, so three are
        // expected.
        QuestDBDataFrameExport(server.engine, "w", initialize = false).write(frame(second))
        assertEquals(listOf("BTC", "ETH", "ETH"), column("w", "sym"))

        // A row without its timestamp stops the write before the commit.
        assertFailsWith<NullPointerException> { frame(first, """[null,"SOL",1.5,1]""").appendQuestDB(server.engine, "w") }
        // Still three: the valid first row of the failed append was not kept either.
        assertEquals(3, column("w", "sym").size)
    }

    @Test
    fun writesColumnsOfOtherClassesAsText() {
        DataFrame.readQuestDBJson("""{"columns":[{"name":"ts","type":"TIMESTAMP"},{"name":"sh","type":"SHORT"},{"name":"x","type":"UUID"}],
            "dataset":[["2024-01-01T00:00:00.000000Z",3,"11111111-1111-1111-1111-111111111111"]]}""", DateTimeHandling.DateTime)
            .writeQuestDB(server.engine, "t1")
        // The SHORT value is written as text and comes back as 3.0, not 3.
        assertEquals(listOf("3.0"), column("t1", "sh"))
        assertEquals(listOf("11111111-1111-1111-1111-111111111111"), column("t1", "x"))
    }

    @Test
    fun writesLocalDateTimeColumnsAndQuotesTheDesignatedTimestamp() {
        val times = listOf(LocalDateTime(2024, 3, 1, 9, 0), LocalDateTime(2024, 3, 1, 9, 0, 1))
        // Both columns of a row hold the same LocalDateTime, and the space in trade time means the
        // name must be quoted in SQL.
        object : AbstractDataFrame() {
            override val rowIndex = IntegerRangeUniqueIndex(0, 1)
            override val columnIndex = DefaultUniqueIndex(listOf("trade time", "settled"))
            override fun getRowClass(row: Int) = Any::class
            override fun getColumnClass(column: String) = LocalDateTime::class
            override fun getValueAt(row: Int, column: String) = times[row]
        }.writeQuestDB(server.engine, "t2")
        // Read back with the default handling, the times come as strings with six fraction digits
        // and a Z.
        val expected = listOf("2024-03-01T09:00:00.000000Z", "2024-03-01T09:00:01.000000Z")
        assertEquals(expected, column("t2", "trade time"))
        assertEquals(expected, column("t2", "settled"))
    }

    @Test
    fun tellsMissingEmptyAndFilledTables() {
        frame().writeQuestDB(server.engine, "empty")
        frame(first).writeQuestDB(server.engine, "filled")
        val engine = server.engine
        assertTrue(engine.tableNotExists("missing"))
        // isTableEmpty answers true for a missing table, because its query fails and the catch
        // returns the initial true.
        assertTrue(engine.isTableEmpty("missing"))
        assertFalse(engine.tableNotExists("empty"))
        assertTrue(engine.isTableEmpty("empty"))
        assertFalse(engine.tableNotExists("filled"))
        assertFalse(engine.isTableEmpty("filled"))
    }
}

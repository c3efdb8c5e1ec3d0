/*
 * Copies the rows of a DataFrame into a QuestDB table through the embedded CairoEngine's table
 * writer. On the first write, if the table does not exist yet, the frame's column classes are
 * turned into a CREATE TABLE statement, and the first time-like column becomes the designated
 * timestamp of a table partitioned by week. Every write looks for that same first time-like
 * column, turns its value into microseconds as the row timestamp, and puts every other column
 * through a conversion chosen by its class. All rows are appended and then committed once per
 * frame. The initialized flag is shared by write and table creation, so creation is tried at most
 * once per instance.
 */
package org.dralavio.questdb

import com.macrofocus.common.units.Quantity

import io.questdb.cairo.CairoEngine
import io.questdb.std.BinarySequence
import io.questdb.std.Os
import io.questdb.std.str.Utf8String

import java.sql.Timestamp
import java.time.ZoneOffset

import korlibs.time.DateTime

import kotlin.io.use
import kotlin.time.Instant

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.io.WKTWriter
import org.dralavio.dataframe.DataFrame
import org.dralavio.datetime.DateTimeTz
import org.dralavio.exporter.DataFrameExport

/**
 * The lock string is the reason handed to getWriter. Passing initialize = false skips the
 * existence check and table creation, so the table must already exist.
 */
class QuestDBDataFrameExport(
    private val engine: CairoEngine,
    val table: String,
    private val lock: String = "$table-lock",
    initialize: Boolean = true
) : DataFrameExport {
    /**
     * Starts as true when initialization is turned off, so write never reaches the creation
     * branch.
     */
    private var initialized = !initialize

    /**
     * Builds the DDL from the frame's column classes, matched by exact class equality. Example:
     * "price" Double, "ts" Instant and "sym" String on table t give create table "t" ("price"
     * double, "ts" timestamp, "sym" symbol INDEX)timestamp("ts") PARTITION BY WEEK;.
     */
    private fun <R, C, V> initialize(dataFrame: DataFrame<R, C, V>) {
        val sb = StringBuilder("create table \"$table\" (")
        var first = true
        var timestamp: String? = null
        for (column in dataFrame.columns()) {
            if (!first) sb.append(", ") else first = false
            // Every column must have a name, because the !! throws on a null name before any SQL
            // runs.
            sb.append("\"${dataFrame.getColumnName(column)!!}\"")
            sb.append(" ")
            if (dataFrame.getColumnClass(column) == Double::class) {
                sb.append("double")
                continue
            }
            if (dataFrame.getColumnClass(column) == Quantity::class) {
                sb.append("double")
                continue
            }
            if (dataFrame.getColumnClass(column) == Float::class) {
                sb.append("float")
                continue
            }
            if (dataFrame.getColumnClass(column) == Long::class) {
                sb.append("long")
                continue
            }
            if (dataFrame.getColumnClass(column) == Int::class) {
                sb.append("int")
                continue
            }
            if (dataFrame.getColumnClass(column) == Boolean::class) {
                sb.append("boolean")
                continue
            }
            if (dataFrame.getColumnClass(column) == DateTime::class) {
                sb.append("timestamp")
                // Only the first time-like column is kept as the designated timestamp. Later ones
                // become plain timestamp columns.
                if (timestamp == null) timestamp = dataFrame.getColumnName(column)
                continue
            }
            if (dataFrame.getColumnClass(column) == DateTimeTz::class) {
                sb.append("timestamp")
                if (timestamp == null) timestamp = dataFrame.getColumnName(column)
                continue
            }
            if (dataFrame.getColumnClass(column) == kotlin.time.Instant::class) {
                sb.append("timestamp")
                if (timestamp == null) timestamp = dataFrame.getColumnName(column)
                continue
            }
            if (dataFrame.getColumnClass(column) == kotlinx.datetime.LocalDateTime::class) {
                sb.append("timestamp")
                if (timestamp == null) timestamp = dataFrame.getColumnName(column)
                continue
            }
            if (dataFrame.getColumnClass(column) == java.time.LocalDateTime::class) {
                sb.append("timestamp")
                if (timestamp == null) timestamp = dataFrame.getColumnName(column)
                continue
            }
            if (dataFrame.getColumnClass(column) == Timestamp::class) {
                sb.append("timestamp")
                if (timestamp == null) timestamp = dataFrame.getColumnName(column)
                continue
            }
            if (dataFrame.getColumnClass(column) == ByteArray::class) {
                sb.append("binary")
                continue
            }
            if (dataFrame.getColumnClass(column) == Geometry::class) {
                sb.append("varchar")
                continue
            }
            if (dataFrame.getColumnClass(column) == Point::class) {
                sb.append("varchar")
                continue
            }
            if (dataFrame.getColumnClass(column) == LineString::class) {
                sb.append("varchar")
                continue
            }
            if (dataFrame.getColumnClass(column) == Polygon::class) {
                sb.append("varchar")
                continue
            }
            if (dataFrame.getColumnClass(column) == String::class) {
                // String columns become indexed symbol columns, and write fills them with putSym
                // to match.
                sb.append("symbol INDEX")
                continue
            }
            // A class that is not listed is still created as varchar, which matches write's
            // fallback of storing toString text.
            println("Unknown column $column with type ${dataFrame.getColumnClass(column)}")
            sb.append("varchar")
        }
        sb.append(")")
        // With no time-like column, the table gets no designated timestamp and no partitioning.
        if (timestamp != null) sb.append("timestamp(\"$timestamp\") PARTITION BY WEEK")
        sb.append(";")
        engine.execute(sb.toString())
    }

    /**
     * Nothing to release here, because each write opens its writer and closes it itself.
     */
    override fun close() {

    }

    /**
     * Does nothing when the table is missing. It does not reset initialized, so a later write will
     * not recreate a table.
     */
    fun truncate() {
        if (!engine.tableNotExists(table)) {
            engine.execute("TRUNCATE TABLE \"$table\"")
        }
    }

    /**
     * Synchronized so that two calls on one instance never race on the initialized flag or ask for
     * the writer at the same time.
     */
    @Synchronized override fun <R, C, V> write(dataFrame: DataFrame<R, C, V>) {
        if (!initialized) {
            // An existing table is used as it is. Its schema is not compared with the frame.
            if (engine.tableNotExists(table)) initialize(dataFrame)
            initialized = true
        }

        // Repeats initialize's rule of taking the first time-like column in columns() order. This
        // keeps the value used for newRow the same as the column the table was created with.
        var timestamp: C? = null
        for (column in dataFrame.columns()) {
            if (dataFrame.getColumnClass(column) == DateTime::class) {
                if (timestamp == null) timestamp = column
                continue
            }
            if (dataFrame.getColumnClass(column) == DateTimeTz::class) {
                if (timestamp == null) timestamp = column
                continue
            }
            if (dataFrame.getColumnClass(column) == kotlin.time.Instant::class) {
                if (timestamp == null) timestamp = column
                continue
            }
            if (dataFrame.getColumnClass(column) == kotlinx.datetime.LocalDateTime::class) {
                if (timestamp == null) timestamp = column
                continue
            }
            if (dataFrame.getColumnClass(column) == java.time.LocalDateTime::class) {
                if (timestamp == null) timestamp = column
                continue
            }
            if (dataFrame.getColumnClass(column) == Timestamp::class) {
                if (timestamp == null) timestamp = column
                continue
            }
        }
        val tableToken = engine.getTableTokenIfExists(table)
        engine.getWriter(tableToken, lock).use { writer ->
            for (r in dataFrame.rows()) {
                // Row timestamps are in microseconds
                val time  = if (timestamp != null) {
                    // Every type is brought to epoch milliseconds and multiplied by 1000, so
                    // anything finer than a millisecond is dropped. Example: an Instant at
                    // 1_700_000_000_000 ms becomes 1_700_000_000_000_000 µs. LocalDateTime values
                    // are read as UTC. A null value fails at the !! in the error branch.
                    val value = dataFrame.getValueAt(r, timestamp)
                    if (value is DateTime) value.unixMillisLong * 1000
                    else if (value is DateTimeTz) value.datetime.toEpochMilliseconds() * 1000
                    else if (value is LocalDateTime) value.toInstant(TimeZone.UTC).toEpochMilliseconds() * 1000
                    else if (value is kotlin.time.Instant) value.toEpochMilliseconds() * 1000
                    else if (value is java.time.LocalDateTime) value.toInstant(ZoneOffset.UTC).toEpochMilli() * 1000
                    else if (value is Timestamp) value.time * 1000
                    else throw UnsupportedOperationException("Unsupported value type: ${value!!::class.qualifiedName}")
                } else Os.currentTimeMicros()
                // Each row must be opened with its timestamp before any put, and closed by append
                // after all columns are put.
                val row = writer.newRow(time)
                for (column in dataFrame.columns()) {
                    // The row's put methods address columns by this value, so it has to line up
                    // with the table's column positions.
                    val c = dataFrame.getColumnAddress(column)
                    val v = dataFrame.getValueAt(r, column)
                    // In each branch, a value of an unexpected type or a null is skipped, so that
                    // column stays unset for the row.
                    if (dataFrame.getColumnClass(column) == Double::class) {
                        if (v is Double) row.putDouble(c, v)
                        else if (v is Quantity) row.putDouble(c, v.amount)
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == Quantity::class) {
                        if (v is Double) row.putDouble(c, v)
                        else if (v is Quantity) row.putDouble(c, v.amount)
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == Float::class) {
                        if (v is Float) row.putFloat(c, v)
                        else if (v is Quantity) row.putFloat(c, v.amount.toFloat())
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == Long::class) {
                        if (v is Long) row.putLong(c, v)
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == Int::class) {
                        if (v is Int) row.putInt(c, v)
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == Boolean::class) {
                        if (v is Boolean) row.putBool(c, v)
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == DateTimeTz::class) {
                        // The designated timestamp column is skipped because its value already
                        // went into newRow.
                        if (column != timestamp) {
                            if (v is DateTimeTz) row.putDate(c, v.datetime.toEpochMilliseconds() * 1000)
                        }
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == kotlin.time.Instant::class) {
                        if (column != timestamp) {
                            if (v is kotlin.time.Instant) row.putDate(c, v.toEpochMilliseconds() * 1000)
                        }
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == kotlinx.datetime.LocalDateTime::class) {
                        if (column != timestamp) {
                            if (v is LocalDateTime) row.putDate(c, v.toInstant(TimeZone.UTC).toEpochMilliseconds() * 1000)
                        }
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == java.time.LocalDateTime::class) {
                        if (column != timestamp) {
                            if (v is java.time.LocalDateTime) row.putDate(c, v.toInstant(ZoneOffset.UTC).toEpochMilli() * 1000)
                        }
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == DateTime::class) {
                        if (column != timestamp) {
                            if (v is DateTime) row.putDate(c, v.unixMillisLong * 1000)
                        }
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == Timestamp::class) {
                        if (column != timestamp) {
                            if (v is Timestamp) row.putDate(c, v.time * 1000)
                        }
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == ByteArray::class) {
                        // Wraps the array as a BinarySequence that reads straight from it by
                        // index. The length is the array size.
                        if (v is ByteArray) row.putBin(c, object : BinarySequence {
                            override fun length() = v.size.toLong()

                            override fun byteAt(index: Long) = v[index.toInt()]
                        })
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == Geometry::class) {
                        // Geometries are stored as WKT text. For example, a point at x = 1, y = 2
                        // becomes "POINT (1 2)". A new WKTWriter is made for each value.
                        if (v is Geometry) row.putVarchar(c, Utf8String(WKTWriter().write(v)))
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == Point::class) {
                        if (v is Point) row.putVarchar(c, Utf8String(WKTWriter().write(v)))
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == LineString::class) {
                        if (v is LineString) row.putVarchar(c, Utf8String(WKTWriter().write(v)))
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == Polygon::class) {
                        if (v is Polygon) row.putVarchar(c, Utf8String(WKTWriter().write(v)))
                        continue
                    }
                    if (dataFrame.getColumnClass(column) == String::class) {
                        if (v is String) {
                            try {
                                // If putting a symbol fails, the error is printed and the row is
                                // still appended with this column unset.
                                row.putSym(c, v)
                            } catch (e: NullPointerException) {
                                println("Cannot write value $v to column $column into table $table for row $row because of ${e.message}")
                            } catch (e: UnsupportedOperationException) {
                                println("Cannot write value $v to column $column into table $table for row $row because of ${e.message}")
                            }
                        } else if (v != null) {
                            // A non-String value in a String column is stored as its toString
                            // text.
                            row.putSym(c, v.toString())
                        }
                        continue
                    }
                    // Reached only by column classes that no branch above matched, mirroring the
                    // varchar fallback in initialize.
                    if (v != null) {
                        println("Unknown type ${v::class}  for value $v in column $column of table $table... trying anyway")
                        row.putVarchar(c, Utf8String(v.toString()))
                    }
                }
                // append ends the row that newRow opened. Without it, the row's puts would not be
                // kept.
                row.append();
            }
            // The commit runs once after all rows, so a frame's rows are committed together.
            // Because the writer is inside use, it is closed even when a conversion throws before
            // this commit.
            writer.commit();
        }
    }
}

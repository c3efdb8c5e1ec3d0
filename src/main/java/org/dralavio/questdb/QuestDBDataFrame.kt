/*
 * Exposes a JSON result holding a "columns" array of name/type objects and a "dataset" array of
 * row arrays as a data frame. The init block maps each declared column type to a Kotlin class,
 * using the geometry column list and the date-time mode, and stores labels and classes in the same
 * order. Reads resolve the row and column through their indexes to positions. getValueAt then
 * converts the raw JSON cell by that column's class, parsing timestamp strings with the shared
 * date format and geometry strings as WKT.
 */
package org.dralavio.questdb

import com.macrofocus.common.json.JsonArray
import com.macrofocus.common.json.JsonException
import com.macrofocus.common.json.JsonFactory
import com.macrofocus.common.json.JsonObject
import com.macrofocus.common.json.JsonType

import korlibs.time.DateFormat
import korlibs.time.DateTime
import korlibs.time.parseUtc

import kotlin.reflect.KClass
import kotlin.time.Instant

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.io.WKTReader
import org.dralavio.dataframe.AbstractDataFrame
import org.dralavio.index.DefaultUniqueIndex
import org.dralavio.index.IntegerRangeUniqueIndex
import org.dralavio.index.UniqueIndex

class QuestDBDataFrame(val root: JsonObject,
                       val dateTimeHanding: DateTimeHandling = DateTimeHandling.String,
                       vararg geomColumns: String) : AbstractDataFrame() {
    /**
     * Parses the text and casts the result to JsonObject, so text whose top level is not an object
     * fails the cast.
     */
    constructor(json: String,
                dateTimeHanding: DateTimeHandling = DateTimeHandling.String,
                vararg geomColumns: String) : this(JsonFactory.parse(json) as JsonObject, dateTimeHanding, *geomColumns)

    private val labels: Array<String>
    private val classes: Array<KClass<out Any>>
    private val array: JsonArray?

    init {
        // The insertion-ordered set keeps a repeated name at its first position, while the later
        // type overwrites its map entry.
        val labels = mutableSetOf<String>()
        val classes = mutableMapOf<String, KClass<out Any>>()

        root.getArray("columns")?.let { columns ->
            (0 until columns.length()).forEach { index ->
                val column = columns.getObject(index)
                // A column object lacking a name or type throws NullPointerException from these
                // non-null assertions.
                val label = column?.getString("name")!!
                val type = column!!.getString("type")!!.lowercase()

                labels.add(label)
                // Byte, short and long256 map to Number, so getValueAt falls to its else branch
                // and returns them as Double, e.g. 5 becomes 5.0.
                classes[label] = when (type) {
                    "byte" -> Number::class
                    "short" -> Number::class
                    "int" -> Int::class
                    "long" -> Long::class
                    "long256" -> Number::class
                    "float" -> Float::class
                    "double" -> Double::class
                    "string", "varchar", "symbol" -> if (label in geomColumns) Geometry::class else String::class
                    "char" -> String::class
                    "date", "timestamp" -> when (dateTimeHanding) {
                        // The mode only fixes the column class here; getValueAt parses string
                        // cells by it, so under Long a timestamp string becomes UTC epoch
                        // milliseconds.
                        DateTimeHandling.DateTime -> DateTime::class
                        DateTimeHandling.Instant -> Instant::class
                        DateTimeHandling.Long -> Long::class
                        DateTimeHandling.String -> String::class
                    }
                    "boolean" -> Boolean::class
                    "binary" -> String::class
                    else -> if (type.startsWith("geohash")) {
                        String::class
                    } else {
                        // Unknown types fall back to Any, whose cells come out as plain strings or
                        // doubles.
                        println("Unknown type: $type for column $label. Assuming Any::class.")
                        Any::class
                    }
                }
            }
        }

        // Without a "dataset" array this is null, so every read yields null and rowIndex covers no
        // rows.
        array = root.getArray("dataset")
        this.labels = labels.toTypedArray()
        // Classes are laid out in label order, so one column position indexes both arrays.
        this.classes = Array(this.labels.size) { i -> classes[this.labels[i]] ?: Any::class }
    }

    override fun getRowClass(row: Int): KClass<*> = Any::class

    /**
     * columnIndex is built from labels in the same order, so its address is also the position in
     * classes.
     */
    override fun getColumnClass(column: String): KClass<out Any> = classes[columnIndex.getAddress(column)]

    override fun getValueAt(row: Int, column: String): Any? {
        return getValueAt(getRowAddress(row), getColumnAddress(column))
    }

    fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        return try {
            // Positions index the JSON arrays directly, and a null row or cell reads as null
            // through the safe calls.
            val jsonValue = array?.getArray(rowIndex)?.get(columnIndex)

            when {
                jsonValue == null -> null
                jsonValue.type == JsonType.NULL -> null
                // Array cells become arrays of the raw JSON elements, with no conversion by column
                // class.
                jsonValue.type == JsonType.ARRAY -> jsonValue.asJsonArray()!!.let { jsonArray -> Array(jsonArray.length()) { jsonArray[it] } }
                jsonValue.type == JsonType.BOOLEAN -> jsonValue.asBoolean()
                jsonValue.type == JsonType.NUMBER -> when (classes[columnIndex]) {
                    Long::class -> jsonValue.asNumber().toLong()
                    Int::class -> jsonValue.asNumber().toInt()
                    Float::class -> jsonValue.asNumber().toFloat()
                    else -> jsonValue.asNumber().toDouble()
                }
                jsonValue.type == JsonType.STRING -> when (classes[columnIndex]) {
                    Long::class -> jsonValue.asString()?.let { dateFormat.parseUtc(it).unixMillisLong }
                    DateTime::class -> jsonValue.asString()?.let { dateFormat.parseUtc(it) }
                    Instant::class -> jsonValue.asString()?.let { dateFormat.parseUtc(it).unixMillisLong.let { millis -> Instant.fromEpochMilliseconds(millis) } }
                    Geometry::class -> jsonValue.asString()?.let {
                        WKTReader().read(it).let { geometry ->
                            // Zero-length line strings are treated as missing values
                            when {
                                geometry is LineString && geometry.length == 0.0 -> null
                                else -> geometry
                            }
                        }
                    }
                    else -> jsonValue.asString()
                }
                else -> jsonValue
            }
        } catch (e: JsonException) {
            // A JsonException raised while reading or converting is printed, and the cell reads as
            // null.
            e.printStackTrace()
            null
        }
    }

    override val columnIndex: UniqueIndex<String> by lazy {
        DefaultUniqueIndex(labels.asList())
    }

    override val rowIndex: UniqueIndex<Int> by lazy {
        // The range runs from 0 to dataset length minus one, which gives 0 to -1 when there is no
        // dataset.
        IntegerRangeUniqueIndex(0, (array?.length() ?: 0) - 1)
    }

    companion object {
        /**
         * A single pattern with five fractional-second digits and a zone suffix is created lazily
         * and shared by all instances.
         */
        val dateFormat: DateFormat by lazy { DateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSz") }
    }
}

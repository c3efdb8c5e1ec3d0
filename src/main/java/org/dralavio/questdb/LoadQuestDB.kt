/*
 * Loads QuestDB result text from a file or stream into a DataFrame indexed by row number and
 * column name. The file overload logs its start, end and frame size, then hands off to the stream
 * overload. That overload reads all the text on the IO dispatcher and builds a QuestDBDataFrame
 * with the chosen date-time handling.
 */
package org.dralavio.questdb

import com.macrofocus.common.file.readTextAndClose
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import korlibs.time.DateFormat
import korlibs.time.DateTime
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.dralavio.dataframe.DataFrame

suspend fun loadQuestDB(file: File, dateTimeHandling: DateTimeHandling = DateTimeHandling.String): DataFrame<Int, String, Any> {
    println("Loading $file at ${DateTime.now().format(DateFormat.FORMAT2)}")
    val df = loadQuestDB(FileInputStream(file), dateTimeHandling)
    println("Loaded $file (${df.rowCount}x${df.columnCount}) at ${DateTime.now().format(DateFormat.FORMAT2)}")
    return df
}

suspend fun loadQuestDB(inputStream: InputStream, dateTimeHandling: DateTimeHandling = DateTimeHandling.String): DataFrame<Int, String, Any> {
    return withContext(Dispatchers.IO) {
        val text = inputStream.readTextAndClose()
        QuestDBDataFrame(text, dateTimeHandling)
    }
}

/**
 * coroutineScope waits for its child, so the returned Deferred has already finished; it always
 * uses the String default.
 */
suspend fun loadQuestDBAync(inputStream: InputStream): Deferred<DataFrame<Int, String, Any>> = coroutineScope {
    async {
        loadQuestDB(inputStream)
    }
}

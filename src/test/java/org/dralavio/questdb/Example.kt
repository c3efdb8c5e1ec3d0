package org.dralavio.questdb

import io.questdb.ServerMain
import java.io.File
import kotlinx.coroutines.runBlocking
import org.dralavio.dataframe.DataFrame

/**
 * Starts QuestDB in this process with its data under root, HTTP on QuestDB.httpdPort and the other
 * listeners off. Tables are made without WAL, as the export takes the table writer itself.
 */
fun startQuestDB(root: File): ServerMain {
    root.mkdirs()
    val env = System.getenv() + mapOf(
        "QDB_CAIRO_WAL_ENABLED_DEFAULT" to "false",
        "QDB_PG_ENABLED" to "false",
        "QDB_LINE_TCP_ENABLED" to "false",
        "QDB_LINE_UDP_ENABLED" to "false",
        "QDB_HTTP_MIN_ENABLED" to "false",
        "QDB_TELEMETRY_ENABLED" to "false",
    )
    return ServerMain.create(root.absolutePath, env).apply { start() }
}

/** Loads the QuestDB JSON result named by args[0], writes it to a table and reads it back. */
fun main(args: Array<String>) {
    val server = startQuestDB(File("target/questdb-example"))
    try {
        val frame = runBlocking { loadQuestDB(File(args[0]), DateTimeHandling.DateTime) }
        frame.writeQuestDB(server.engine, "example")
        val back = DataFrame.readQuestDB("select * from example", DateTimeHandling.DateTime)
        println(back.columns().joinToString("\t"))
        for (row in back.rows()) println(back.columns().joinToString("\t") { "${back.getValueAt(row, it)}" })
    } finally {
        server.close()
    }
}

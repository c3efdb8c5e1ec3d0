/*
 * Extension functions on a QuestDB CairoEngine report whether a table exists and whether it has
 * any rows. The row check compiles the quoted table name as a query under an allow-all security
 * context and reads at most one record.
 */
package org.dralavio.questdb

import io.questdb.cairo.CairoEngine
import io.questdb.cairo.CairoException
import io.questdb.cairo.security.AllowAllSecurityContext
import io.questdb.griffin.SqlCompilerImpl
import io.questdb.griffin.SqlException
import io.questdb.griffin.SqlExecutionContextImpl

fun CairoEngine.isTableEmpty(tableName: String): Boolean {
    var empty = true
    val ctx = SqlExecutionContextImpl(this, 1)
    ctx.with(AllowAllSecurityContext.INSTANCE, null, null)
    try {
        SqlCompilerImpl(this).use { compiler ->
            compiler.compile("\"$tableName\"", ctx).recordCursorFactory.use { factory ->
                factory.getCursor(ctx).use { cursor ->
                    if (cursor.hasNext()) {
                        empty = false
                    }
                }
            }
        }
    } catch (e: CairoException) {
        // Query errors leave the result as determined so far
        return empty
    } catch (e: SqlException) {
        // Compile or cursor errors return the flag as it stands, so a failure before any row is
        // seen gives true.
        return empty
    } finally {
        // The execution context is closed on every path, including the early returns from the
        // catch blocks.
        ctx.close()
    }
    return empty
}

fun CairoEngine.tableNotExists(tableName: String): Boolean {
    // A null token means no table by that name is registered.
    return getTableTokenIfExists(tableName) == null
}

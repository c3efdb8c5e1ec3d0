package org.dralavio.questdb

object QuestDB {
    val httpdPort: Int by lazy {
        // Read once; "host:9100" gives 9100, and an unset or unparsable value gives 9000.
        System.getenv("QDB_HTTP_BIND_TO")?.substringAfter(":")?.toIntOrNull() ?: 9000
    }
}

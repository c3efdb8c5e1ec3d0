/*
 * Sends SQL as a GET request to the local QuestDB HTTP /exec endpoint through a Ktor client.
 */
package org.dralavio.questdb

import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod

object QuestDB {
    val httpdPort: Int by lazy {
        System.getenv("QDB_HTTP_BIND_TO")?.substringAfter(":")?.toIntOrNull() ?: 9000
    }
}

suspend fun query(query: String, client: HttpClient): HttpResponse {
    val port = QuestDB.httpdPort
    val uri = "/exec"
    val urlString = "http://localhost:${port}${uri}"
    return client.prepareRequest {
        url(urlString)
        parameter("query", query)
        method = HttpMethod.Get
    }.execute()
}

// Stand-in for com.macrofocus.common.file, which can't be had here: the one extension this project calls.
package com.macrofocus.common.file

import java.io.InputStream

fun InputStream.readTextAndClose(): String = use { it.reader(Charsets.UTF_8).readText() }

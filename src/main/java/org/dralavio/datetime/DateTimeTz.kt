package org.dralavio.datetime

import kotlin.time.Instant

/**
 * A point in time; exporters store it through datetime.toEpochMilliseconds().
 */
data class DateTimeTz(val datetime: Instant)

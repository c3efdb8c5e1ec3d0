/*
 * Choices for how loaded date-time values are represented.
 */
package org.dralavio.questdb

enum class DateTimeHandling {
    String,
    Long,
    DateTime,
    Instant
}

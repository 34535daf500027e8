/*
 * Groups an integer type with a nullable time and index, visible only inside its module.
 */
package ru.zendafen.cfu.healthring

internal data class BlobJob(
    val type: Int,
    val time: Long?,
    val index: Int?
)

/*
 * Lists the two screen stages, SendingApi and ApiDone.
 */
package ru.zendafen.cfu.healthring

enum class EcgUiStage {
    SendingApi,

    ApiDone,
}

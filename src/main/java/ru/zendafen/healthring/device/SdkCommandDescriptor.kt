package ru.zendafen.healthring.device

/**
 * Команда из каталога SDK.
 *
 * @param id идентификатор для executeCommand
 * @param label подпись кнопки
 */
data class SdkCommandDescriptor(
    val id: String,
    val label: String,
)

package ru.zendafen.healthring

/**
 * Настройки инициализации SDK.
 *
 * @param autoReconnect разрешить SDK автоматически переподключаться к привязанному кольцу
 */
data class HealthRingConfig(
    val autoReconnect: Boolean = true,
)

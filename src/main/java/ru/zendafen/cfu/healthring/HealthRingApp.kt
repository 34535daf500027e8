package ru.zendafen.cfu.healthring

import android.app.Application
import ru.zendafen.healthring.HealthRingManager

/** Поднимает слой кольца при старте процесса, до любого экрана и сервиса. */
open class HealthRingApp : Application() {
    override fun onCreate() {
        super.onCreate()
        HealthRingManager.initialize(this)
    }
}

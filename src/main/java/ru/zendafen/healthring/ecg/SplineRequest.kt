package ru.zendafen.healthring.ecg

/** Блок "spline" запроса расчёта; параметры сплайна не задаются, сервер берёт свои. */
class SplineRequest

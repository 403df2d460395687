package com.valvidex.vpn.net

/**
 * Настройки напоминаний о скором окончании подписки.
 * [enabled] — мастер-выключатель.
 */
data class Reminders(
    val enabled: Boolean = true,
    val daysTitle: String = "Подписка скоро закончится",
    val daysText: String =
        "Подписка «{name}» закончится через {left}. Продлите заранее, чтобы не остаться без VPN.",
    val hoursTitle: String = "Осталось меньше 3 часов",
    val hoursText: String = "Подписка «{name}» закончится через {left}. Продлите сейчас!",
    val buttonText: String = "Продлить",
    val url: String = "",
)

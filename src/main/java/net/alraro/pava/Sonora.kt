package net.alraro.pava

// Ajustes sonoros de una alarma, con sus valores por defecto.
data class Sonora(
    val antes: Int = -10,
    val sonido: String = "",
    val sonidoNombre: String = "Sonido de alarma del celular",
    val vibrar: Boolean = true,
    val posponer: Boolean = true,
    val posponerMin: Int = 10,
    val posponerVeces: Int = 3,
)

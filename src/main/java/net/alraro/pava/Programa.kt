package net.alraro.pava

// Un programa de la pava: nombre y temperatura.
data class Programa(val nombre: String, val temp: Int)

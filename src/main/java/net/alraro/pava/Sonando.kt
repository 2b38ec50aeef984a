package net.alraro.pava

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.json.JSONObject

// La alarma que está sonando ahora (clave + su JSON), como estado de Compose.
object Sonando {
    /**
     * Backed by mutableStateOf, so Compose readers recompose when either changes.
     */
    var clave by mutableStateOf<String?>(null)
    var datos by mutableStateOf<JSONObject?>(null)
}

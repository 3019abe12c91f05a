package es.caldevel.util.loyalty.puntoticket;

import com.google.gson.annotations.SerializedName;

/**
 * Respuesta del microservicio de PuntoTicket: "0" en Codigo indica validación correcta.
 */
public class PromosPTMicroserviceResponse {

    @SerializedName(value = "Codigo", alternate = {"codigo"})
    private String codigo;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }
}

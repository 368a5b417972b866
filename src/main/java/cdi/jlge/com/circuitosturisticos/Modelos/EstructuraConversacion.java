/*
 * Holds one conversation entry: an id, two texts and two int codes, set together in the
 * constructor and changeable through setters. No code here gives meaning to Tipo_mensaje or
 * Enviar, and any int is accepted.
 */
package cdi.jlge.com.circuitosturisticos.Modelos;

public class EstructuraConversacion {
    private String Id,Interpretacion,Traduccion;
    private int Tipo_mensaje,Enviar;

    /**
     * Nothing is checked, so null texts are stored as given.
     */
    public EstructuraConversacion(String id, String txInterpretacion, String txTraduccion, int tipo_mensaje, int enviar) {
        this.Id = id;
        this.Interpretacion = txInterpretacion;
        this.Traduccion = txTraduccion;
        this.Tipo_mensaje = tipo_mensaje;
        this.Enviar = enviar;
    }

    public int getEnviar() {
        return Enviar;
    }

    public void setEnviar(int enviar) {
        Enviar = enviar;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getInterpretacion() {
        return Interpretacion;
    }

    public void setInterpretacion(String interpretacion) {
        Interpretacion = interpretacion;
    }

    public String getTraduccion() {
        return Traduccion;
    }

    public void setTraduccion(String traduccion) {
        Traduccion = traduccion;
    }

    public int getTipo_mensaje() {
        return Tipo_mensaje;
    }

    public void setTipo_mensaje(int tipo_mensaje) {
        Tipo_mensaje = tipo_mensaje;
    }
}

/*
 * Carries one tour site's data for screens and maps, storing values with no logic. Four
 * constructors serve different uses: a full detail form with texts, contact data, images and like
 * counts; a Google Maps marker with image and likes; a marker that also carries a survey; and a
 * Mapbox marker with route state. Fields a constructor skips stay null, or 0 for ints, and
 * Fk_Circuito, Ciudad and Pais are filled only through setters.
 */
package cdi.jlge.com.circuitosturisticos.Modelos;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Sitios {

    private String Id_Sitio,Nombre_Sitio,Descripcion_Sitio,Descripcion_Corta_Sitio,Horario,Costo,Telefono_sitio,Tipo_Encuesta;
    private String Direccion,Tiempo_estimado,Recomendacion,Equipamento,Codigo_lenguaje,Orden,Ciudad,Pais,Enunciado,Opciones,Ira,Id_Encuesta;
    private String Fk_Circuito;
    /**
     * Google Maps coordinate; the Mapbox one below is a separate type, and each constructor fills
     * at most one of the two.
     */
    private LatLng Coordenadas;
    private com.mapbox.mapboxsdk.geometry.LatLng Coordenadas_Map;
    private String Imagen_Sitio;
    private ArrayList<String> Imagenes_Circuito;
    /**
     * Whole-number counts and flags; no range is checked.
     */
    private int Like,Dislike,Estado,Estado_Calificacion,Encuesta;

    public Sitios(String id_Sitio,String nombre_Sitio,String descripcion_Sitio, String descripcion_Corta_Sitio,
                  String recomendacion,String equipamento,String horario,String tiempo_estimado,String direccion,
                  String telefono_sitio,String costo,String codigo_lenguaje,ArrayList<String> imagenes_Circuito,
                  String orden,int like,int dislike){
        // Detail form: sets no coordinates, single image, Ira, Estado or survey fields; the image
        // list is kept by reference.
        this.Id_Sitio = id_Sitio;
        this.Nombre_Sitio = nombre_Sitio;
        this.Descripcion_Sitio = descripcion_Sitio;
        this.Descripcion_Corta_Sitio = descripcion_Corta_Sitio;
        this.Recomendacion = recomendacion;
        this.Equipamento = equipamento;
        this.Horario = horario;
        this.Tiempo_estimado = tiempo_estimado;
        this.Direccion = direccion;
        this.Telefono_sitio = telefono_sitio;
        this.Costo = costo;
        this.Codigo_lenguaje = codigo_lenguaje;
        this.Imagenes_Circuito = imagenes_Circuito;
        this.Orden = orden;
        this.Dislike = dislike;
        this.Like = like;
    }

    /**
     * Marker form with likes; leaves the long description, Estado and survey fields unset.
     */
    public Sitios(String idSitio, String nombre_sitio, String descripcion_corta_sitio, LatLng latLng,
                  String imagen_sitio, int like, int dislike, String orden){
        this.Id_Sitio = idSitio;
        this.Nombre_Sitio = nombre_sitio;
        this.Descripcion_Corta_Sitio = descripcion_corta_sitio;
        this.Coordenadas = latLng;
        this.Imagen_Sitio = imagen_sitio;
        this.Like = like;
        this.Dislike = dislike;
        this.Orden = orden;

    }

    /**
     * Marker form with survey: Encuesta, Id_Encuesta, Tipo_Encuesta, Enunciado and Opciones come
     * only from here or their setters, and no like counts are set.
     */
    public Sitios(String idSitio, String nombre_sitio, String descripcion_corta_sitio, LatLng latLng,
                  String imagen_sitio, String ira,String orden, int estado,int estado_calificacion,
                  int encuesta,String id_encuesta,String tipo_encuesta,String enunciado,String opciones){
        this.Id_Sitio = idSitio;
        this.Nombre_Sitio = nombre_sitio;
        this.Descripcion_Corta_Sitio = descripcion_corta_sitio;
        this.Coordenadas = latLng;
        this.Imagen_Sitio = imagen_sitio;
        this.Ira = ira;
        this.Orden = orden;
        this.Estado = estado;
        this.Estado_Calificacion = estado_calificacion;
        this.Encuesta = encuesta;
        this.Id_Encuesta = id_encuesta;
        this.Tipo_Encuesta = tipo_encuesta;
        this.Enunciado = enunciado;
        this.Opciones = opciones;
    }


    /**
     * Mapbox form: stores its coordinate in Coordenadas_Map, leaving Coordenadas null, and sets no
     * image.
     */
    public Sitios(String id_Sitio, String nombre_sitio, String descripcion_corta_sitio,com.mapbox.mapboxsdk.geometry.LatLng latLng,
                  String ira, String orden, int estado){
        this.Id_Sitio = id_Sitio;
        this.Nombre_Sitio = nombre_sitio;
        this.Descripcion_Corta_Sitio = descripcion_corta_sitio;
        this.Coordenadas_Map = latLng;
        this.Ira = ira;
        this.Orden = orden;
        this.Estado = estado;
    }

    public String getId_Sitio() {
        return Id_Sitio;
    }

    public void setId_Sitio(String id_Sitio) {
        this.Id_Sitio = id_Sitio;
    }

    public String getNombre_Sitio() {
        return Nombre_Sitio;
    }

    public void setNombre_Sitio(String nombre_Sitio) {
        this.Nombre_Sitio = nombre_Sitio;
    }

    /**
     * The long description comes only from the detail constructor or the setter.
     */
    public String getDescripcion_Sitio() {
        return Descripcion_Sitio;
    }

    public void setDescripcion_Sitio(String descripcion_Sitio) {
        this.Descripcion_Sitio = descripcion_Sitio;
    }

    public String getDescripcion_Corta_Sitio() {
        return Descripcion_Corta_Sitio;
    }

    public void setDescripcion_Corta_Sitio(String descripcion_Corta_Sitio) {
        this.Descripcion_Corta_Sitio = descripcion_Corta_Sitio;
    }

    /**
     * Null for the detail and Mapbox forms.
     */
    public LatLng getCoordenadas() {
        return Coordenadas;
    }

    public void setCoordenadas(LatLng coordenadas) {
        this.Coordenadas = coordenadas;
    }

    public String getRecomendacion() {
        return Recomendacion;
    }

    public void setRecomendacion(String recomendacion) {
        this.Recomendacion = recomendacion;
    }

    public String getEquipamento() {
        return Equipamento;
    }

    public void setEquipamento(String equipamento) {
        this.Equipamento = equipamento;
    }

    public String getHorario() {
        return Horario;
    }

    public void setHorario(String horario) {
        this.Horario = horario;
    }

    public String getTiempo_estimado() {
        return Tiempo_estimado;
    }

    public void setTiempo_estimado(String tiempo_estimado) {
        this.Tiempo_estimado = tiempo_estimado;
    }

    public String getDireccion() {
        return Direccion;
    }

    public void setDireccion(String direccion) {
        this.Direccion = direccion;
    }

    /**
     * Set by the survey and Mapbox constructors only, or by the setter.
     */
    public String getIra() {
        return Ira;
    }

    public void setIra(String ira) {
        this.Ira = ira;
    }

    /**
     * Phone, address, cost and schedule are all set only by the detail constructor or their
     * setters.
     */
    public String getTelefono_sitio() {
        return Telefono_sitio;
    }

    public void setTelefono_sitio(String telefono_sitio) {
        this.Telefono_sitio = telefono_sitio;
    }

    public String getCosto() {
        return Costo;
    }

    public void setCosto(String costo) {
        this.Costo = costo;
    }

    public String getCiudad() {
        return Ciudad;
    }

    public void setCiudad(String ciudad) {
        this.Ciudad = ciudad;
    }

    public String getPais() {
        return Pais;
    }

    public void setPais(String pais) {
        this.Pais = pais;
    }

    public String getCodigo_lenguaje() {
        return Codigo_lenguaje;
    }

    public void setCodigo_lenguaje(String codigo_lenguaje) {
        this.Codigo_lenguaje = codigo_lenguaje;
    }

    public String getImagen_Sitio() {
        return Imagen_Sitio;
    }

    public void setImagen_Sitio(String imagen_Sitio) {
        this.Imagen_Sitio = imagen_Sitio;
    }

    /**
     * No constructor sets this; it stays null until setFk_Circuito.
     */
    public String getFk_Circuito() {
        return Fk_Circuito;
    }

    public void setFk_Circuito(String fk_Circuito) {
        Fk_Circuito = fk_Circuito;
    }

    /**
     * Every constructor sets Orden, held as text, so ordering by it compares strings, e.g. "10"
     * before "9".
     */
    public String getOrden() {
        return Orden;
    }

    public void setOrden(String orden) {
        Orden = orden;
    }

    /**
     * Returns the stored list itself; only the detail constructor supplies it.
     */
    public ArrayList<String> getImagenes_Circuito() {
        return Imagenes_Circuito;
    }

    public void setImagenes_Circuito(ArrayList<String> imagenes_Circuito) {
        Imagenes_Circuito = imagenes_Circuito;
    }

    /**
     * Zero unless the detail or first marker constructor, or the setter, gave a value.
     */
    public int getLike() {
        return Like;
    }

    public void setLike(int like) {
        Like = like;
    }

    /**
     * Zero unless set by the survey or Mapbox constructor or the setter.
     */
    public int getEstado() {
        return Estado;
    }

    public void setEstado(int estado) {
        Estado = estado;
    }

    public int getDislike() {
        return Dislike;
    }

    public void setDislike(int dislike) {
        Dislike = dislike;
    }

    public int getEstado_Calificacion() {
        return Estado_Calificacion;
    }

    public void setEstado_Calificacion(int estado_Calificacion) {
        Estado_Calificacion = estado_Calificacion;
    }

    /**
     * Null except for the Mapbox constructor or its setter.
     */
    public com.mapbox.mapboxsdk.geometry.LatLng getCoordenadas_Map() {
        return Coordenadas_Map;
    }

    public void setCoordenadas_Map(com.mapbox.mapboxsdk.geometry.LatLng coordenadas_Map) {
        Coordenadas_Map = coordenadas_Map;
    }

    /**
     * Int flag with no range check, set only by the survey constructor or the setter.
     */
    public int getEncuesta() {
        return Encuesta;
    }

    public void setEncuesta(int encuesta) {
        Encuesta = encuesta;
    }

    public String getTipo_Encuesta() {
        return Tipo_Encuesta;
    }

    public void setTipo_Encuesta(String tipo_Encuesta) {
        Tipo_Encuesta = tipo_Encuesta;
    }

    public String getEnunciado() {
        return Enunciado;
    }

    public void setEnunciado(String enunciado) {
        Enunciado = enunciado;
    }

    public String getOpciones() {
        return Opciones;
    }

    public void setOpciones(String opciones) {
        Opciones = opciones;
    }

    public String getId_Encuesta() {
        return Id_Encuesta;
    }

    public void setId_Encuesta(String id_Encuesta) {
        Id_Encuesta = id_Encuesta;
    }
}

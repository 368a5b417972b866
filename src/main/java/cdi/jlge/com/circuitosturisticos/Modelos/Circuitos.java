/*
 * Carries the data of one tour circuit, with no behaviour beyond storing and returning values.
 * Four constructors each fill a different subset of fields, and any field a constructor skips
 * stays null, or 0 for the ints, until a setter fills it. Getters hand back stored references as
 * they are, so the image list returned is the same one passed in.
 */
package cdi.jlge.com.circuitosturisticos.Modelos;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Circuitos {

    private String Id_Circuito;
    private String Nombre_Circuito;
    private String Descripcion_Corta_Circuito;
    /**
     * Google Maps coordinate, set only by the constructor that also takes category and site count,
     * or by its setter.
     */
    private LatLng Latitud_Longitud;
    private String Descripcion_Circuito,Equipamento,Recomendacion,Codigo_lenguaje,Tiempo_estimado,Pais,Ciudad,Precio;
    private String Imagen_Circuito,Categoria,Cantidad_Sitio;
    private String Edad,Autor,Foto_Autor;
    private ArrayList<String> Imagenes_Circuito;
    /**
     * Whole-number scores and flags; no range is checked on set.
     */
    private int Promedio_Circuito, Promedio_Autor,Compra,Estado_Calificacion;
    private String Contexto;

    //constructor para aparcir los circuitos en la lista con todos los datos.
    public Circuitos(String id_Circuito, String nombre_Circuito,
                     String descripcion_Corta_Circuito, String descripcion_Circuito,
                     String ciudad, String pais,
                     ArrayList<String> imagenes_Circuito, String edad,
                     String tiempo_estimado, String equipamento,
                     String recomendacion, String codigo_lenguaje,
                     int promedio_Circuito, String autor, String foto_Autor,
                     int promedio_Autor, int compra,String precio){
        // Leaves Latitud_Longitud, Imagen_Circuito, Categoria, Cantidad_Sitio, Contexto and
        // Estado_Calificacion unset; the image list is kept by reference, so later changes the
        // caller makes to it show here.
        this.Id_Circuito = id_Circuito;
        this.Nombre_Circuito = nombre_Circuito;
        this.Descripcion_Corta_Circuito = descripcion_Corta_Circuito;
        this.Descripcion_Circuito = descripcion_Circuito;
        this.Ciudad = ciudad;
        this.Pais = pais;
        this.Imagenes_Circuito = imagenes_Circuito;
        this.Edad = edad;
        this.Tiempo_estimado = tiempo_estimado;
        this.Equipamento = equipamento;
        this.Recomendacion = recomendacion;
        this.Codigo_lenguaje = codigo_lenguaje;
        this.Promedio_Circuito = promedio_Circuito;
        this.Autor = autor;
        this.Foto_Autor = foto_Autor;
        this.Promedio_Autor = promedio_Autor;
        this.Compra = compra;
        this.Precio = precio;

    }

    /**
     * Takes one image string and coordinates in place of the image list, and sets no author, age,
     * equipment or recommendation fields.
     */
    public Circuitos(String id_Circuito, String nombre_Circuito, String descripcion_Corta_Circuito,
                     String descripcion_Circuito, LatLng latitud_Longitud,
                     String ciudad, String pais, String imagen_Circuito,
                     String categoria, String tiempo_estimado, String codigo_lenguaje,String cantidad_Sitio,
                     int promedio_Circuito, String precio, int compra){
        this.Id_Circuito = id_Circuito;
        this.Nombre_Circuito = nombre_Circuito;
        this.Descripcion_Corta_Circuito = descripcion_Corta_Circuito;
        this.Descripcion_Circuito = descripcion_Circuito;
        this.Latitud_Longitud = latitud_Longitud;
        this.Ciudad = ciudad;
        this.Pais = pais;
        this.Imagen_Circuito = imagen_Circuito;
        this.Categoria = categoria;
        this.Tiempo_estimado = tiempo_estimado;
        this.Codigo_lenguaje = codigo_lenguaje;
        this.Cantidad_Sitio = cantidad_Sitio;
        this.Promedio_Circuito = promedio_Circuito;
        this.Precio = precio;
        this.Compra = compra;
    }

    /**
     * Matches the three columns of the local circuito table (id_circuito, nombre_circuito,
     * contexto) plus a rating state int; every other field stays null or 0.
     */
    public Circuitos(String id_Circuito,String nombre_Circuito, String contexto, int estado_Calificacion){
        this.Id_Circuito = id_Circuito;
        this.Nombre_Circuito = nombre_Circuito;
        this.Contexto = contexto;
        this.Estado_Calificacion = estado_Calificacion;
    }

    /**
     * Short form with id, name, description, one image and site count; it leaves the short
     * description, city, country, price and scores unset.
     */
    public Circuitos(String id_Circuito, String nombre_Circuito, String descripcion_Circuito,
                     String imagen_Circuito,  String cantidad_sitio){
        this.Id_Circuito = id_Circuito;
        this.Nombre_Circuito = nombre_Circuito;
        this.Descripcion_Circuito = descripcion_Circuito;
        this.Imagen_Circuito = imagen_Circuito;
        this.Cantidad_Sitio = cantidad_sitio;
    }

    public int getEstado_Calificacion() {
        return Estado_Calificacion;
    }

    public void setEstado_Calificacion(int estado_Calificacion) {
        Estado_Calificacion = estado_Calificacion;
    }

    /**
     * Null unless built with the four-argument constructor or set here.
     */
    public String getContexto() {
        return Contexto;
    }

    public void setContexto(String contexto) {
        Contexto = contexto;
    }

    public int getCompra() {
        return Compra;
    }

    public void setCompra(int compra) {
        Compra = compra;
    }

    /**
     * Price is kept as text, so numeric use must parse it first.
     */
    public String getPrecio() {
        return Precio;
    }

    public void setPrecio(String precio) {
        Precio = precio;
    }

    public int getPromedio_Circuito() {
        return Promedio_Circuito;
    }

    public void setPromedio_Circuito(int promedio_Circuito) {
        Promedio_Circuito = promedio_Circuito;
    }

    public int getPromedio_Autor() {
        return Promedio_Autor;
    }

    public void setPromedio_Autor(int promedio_Autor) {
        Promedio_Autor = promedio_Autor;
    }

    /**
     * Returns the stored list itself, not a copy; null unless the first constructor or the setter
     * supplied it.
     */
    public ArrayList<String> getImagenes_Circuito() {
        return Imagenes_Circuito;
    }

    public void setImagenes_Circuito(ArrayList<String> imagenes_Circuito) {
        Imagenes_Circuito = imagenes_Circuito;
    }

    public String getAutor() {
        return Autor;
    }

    public void setAutor(String autor) {
        Autor = autor;
    }

    /**
     * Like Autor and Edad, set only by the first constructor or its setter.
     */
    public String getFoto_Autor() {
        return Foto_Autor;
    }

    public void setFoto_Autor(String foto_Autor) {
        Foto_Autor = foto_Autor;
    }

    /**
     * Site count is held as a String, not a number.
     */
    public String getCantidad_Sitio() {
        return Cantidad_Sitio;
    }

    public void setCantidad_Sitio(String cantidad_Sitio) {
        Cantidad_Sitio = cantidad_Sitio;
    }

    public String getId_Circuito() {
        return Id_Circuito;
    }

    public void setId_Circuito(String id_Circuito) {
        this.Id_Circuito = id_Circuito;
    }

    public String getNombre_Circuito() {
        return Nombre_Circuito;
    }

    public void setNombre_Circuito(String nombre_Circuito) {
        this.Nombre_Circuito = nombre_Circuito;
    }

    public String getDescripcion_Corta_Circuito() {
        return Descripcion_Corta_Circuito;
    }

    public void setDescripcion_Corta_Circuito(String descripcion_Corta_Circuito) {
        this.Descripcion_Corta_Circuito = descripcion_Corta_Circuito;
    }

    /**
     * Set by the first, second and fourth constructors, not by the rating constructor.
     */
    public String getDescripcion_Circuito() {
        return Descripcion_Circuito;
    }

    public void setDescripcion_Circuito(String descripcion_Circuito) {
        this.Descripcion_Circuito = descripcion_Circuito;
    }

    /**
     * Null unless the second constructor or the setter supplied it.
     */
    public com.google.android.gms.maps.model.LatLng getLatitud_Longitud() {
        return Latitud_Longitud;
    }

    public void setLatitud_Longitud(LatLng latitud_Longitud) {
        this.Latitud_Longitud = latitud_Longitud;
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

    /**
     * Only the second and fourth constructors set this field; it has no setter.
     */
    public String getImagen_Circuito() {
        return Imagen_Circuito;
    }

    /**
     * Filled only by the second constructor or the setter.
     */
    public String getCategoria() {
        return Categoria;
    }

    public void setCategoria(String categoria) {
        this.Categoria = categoria;
    }

    public String getEdad() {
        return Edad;
    }

    public void setEdad(String edad) {
        this.Edad = edad;
    }

    public String getTiempo_estimado() {
        return Tiempo_estimado;
    }

    public void setTiempo_estimado(String tiempo_estimado) {
        this.Tiempo_estimado = tiempo_estimado;
    }

    /**
     * Equipment and recommendation come only from the first constructor or their setters.
     */
    public String getEquipamento() {
        return Equipamento;
    }

    public void setEquipamento(String equipamento) {
        this.Equipamento = equipamento;
    }

    public String getRecomendacion() {
        return Recomendacion;
    }

    public void setRecomendacion(String recomendacion) {
        this.Recomendacion = recomendacion;
    }

    /**
     * The language code is set by the first two constructors only.
     */
    public String getCodigo_lenguaje() {
        return Codigo_lenguaje;
    }

    public void setCodigo_lenguaje(String codigo_lenguaje) {
        this.Codigo_lenguaje = codigo_lenguaje;
    }
}

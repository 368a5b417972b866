/*
 * Builds a fixed list of nine selectable languages, each entry a Lenguages object holding a flag
 * drawable id, a display name read from string resources, a Locale and a two-letter code. An
 * instance made with a Context must call Obtener before getListaLenguajes, which returns null
 * until then. The entries come from the private constructor, so their own context is null and only
 * the Context-built instance can run Obtener.
 */
package cdi.jlge.com.circuitosturisticos.Modelos;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import cdi.jlge.com.circuitosturisticos.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Silences the lint warning for an Application subclass not declared in the manifest.
 */
@SuppressLint("Registered")
public class Lenguages extends Application {

    private ArrayList<Lenguages> listaLenguajes;
    /**
     * Drawable resource id of the flag image.
     */
    private int Bandera;
    private String Lenguaje;
    private Locale Cod_Lenguaje;
    private String Id_Lenguaje;
    private Context context;

    public Lenguages(Context context){
        this.context = context;
    }

    public ArrayList<Lenguages> getListaLenguajes() {
        return listaLenguajes;
    }

    public void setListaLenguajes(ArrayList<Lenguages> listaLenguajes) {
        this.listaLenguajes = listaLenguajes;
    }

    private Lenguages(int bandera, String lenguaje, Locale cod_Lenguaje,String id_lenguaje) {
        this.Bandera = bandera;
        this.Lenguaje = lenguaje;
        this.Cod_Lenguaje = cod_Lenguaje;
        this.Id_Lenguaje = id_lenguaje;
    }

    public void Obtener(){

        // Each call replaces the list with a new one, so repeated calls do not pile up duplicates.
        listaLenguajes = new ArrayList<>();
        listaLenguajes.add(new Lenguages(R.drawable.b_aleman,context.getResources().getString(R.string.aleman),new Locale("de"),"de"));
        listaLenguajes.add(new Lenguages(R.drawable.b_inglaterra,context.getResources().getString(R.string.ingles),Locale.ENGLISH,"en"));
        listaLenguajes.add(new Lenguages(R.drawable.b_spain,context.getResources().getString(R.string.español),new Locale("es"),"es"));
        listaLenguajes.add(new Lenguages(R.drawable.b_french,context.getResources().getString(R.string.frances),Locale.FRENCH,"fr"));
        listaLenguajes.add(new Lenguages(R.drawable.b_italia,context.getResources().getString(R.string.italiano),Locale.ITALIAN,"it"));
        listaLenguajes.add(new Lenguages(R.drawable.b_japan,context.getResources().getString(R.string.japones),Locale.JAPANESE,"ja"));
        // Locale lower-cases the language, so "PT" yields the same "pt" language as the code
        // beside it.
        listaLenguajes.add(new Lenguages(R.drawable.b_portugal,context.getResources().getString(R.string.portugues),new Locale("PT"),"pt"));
        listaLenguajes.add(new Lenguages(R.drawable.b_russia,context.getResources().getString(R.string.ruso),new Locale("ru"),"ru"));
        listaLenguajes.add(new Lenguages(R.drawable.b_turco,context.getResources().getString(R.string.turco),new Locale("tr"),"tr"));

    }

    public int getBandera() {
        return Bandera;
    }

    public void setBandera(int bandera) {
        Bandera = bandera;
    }

    public String getId_Lenguaje() {
        return Id_Lenguaje;
    }

    public void setId_Lenguaje(String id_Lenguaje) {
        Id_Lenguaje = id_Lenguaje;
    }

    public String getLenguaje() {
        return Lenguaje;
    }

    public void setLenguaje(String lenguaje) {
        Lenguaje = lenguaje;
    }

    public Locale getCod_Lenguaje() {
        return Cod_Lenguaje;
    }

    public void setCod_Lenguaje(Locale cod_Lenguaje) {
        Cod_Lenguaje = cod_Lenguaje;
    }
}

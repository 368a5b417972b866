/*
 * Builds the request URLs for the tours web service and the audio file host as plain strings,
 * without doing any network I/O itself. The constructor reads the app's package info and the
 * device's ANDROID_ID once. Each builder joins the service base, an operation name and its
 * arguments into slash-separated path segments, and all builders except Movile_Audio end with the
 * package name. Several builders also insert the id from Token_id() at a position that differs by
 * operation. Every result goes through Uri.encode with the same set of kept characters, so callers
 * get a string ready to send.
 */
package cdi.jlge.com.circuitosturisticos.Services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class LogicaWS {

    /**
     * Base service address, read from the system property tours.ws.url with a built-in default
     * when the instance is created; it is final, so changing the property later does not affect an
     * existing instance.
     */
    private final String url = System.getProperty("tours.ws.url", "https://api.tours.example/ToursMovile/ToursMovile.svc");
    
    /**
     * Operation names, each used as written for the first path segment after the base address; the
     * string must match the server's operation exactly.
     */
    private static final String Movile_Consulta_Macros = "Movile_Consulta_Macros";
    private static final String Movile_Respuesta_Encuesta = "Movile_Respuesta_Encuesta";
    private static final String Movile_Consulta_Macro_Detalle = "Movile_Consulta_Macro_Detalle";
    private static final String Movile_Consulta_Ciudades_Cp = "Movile_Consulta_Ciudades_Cp";
    private static final String Movile_Consulta_Categoria = "Movile_Consulta_Categoria";
    
    private static final String Movile_Insert_Persona = "Movile_Insert_Persona";
    private static final String Movile_Consulta_Personas = "Movile_Consulta_Personas";
    private static final String Movile_Consulta_Circuitos = "Movile_Consulta_Circuitos";
    private static final String Movile_Consulta_Circuitos_Macro = "Movile_Consulta_Circuitos_Macro";
    private static final String Movile_Consulta_Circuitos_Persona = "Movile_Consulta_Circuitos_Persona";
    private static final String Movile_Consulta_Circuito_Info = "Movile_Consulta_Circuito_Info";
    private static final String Movile_Consulta_Recorrido_Circuito = "Movile_Consulta_Recorrido_Circuito";
    private static final String Movile_Consulta_Sitio_Info = "Movile_Consulta_Sitio_Info";

    private static final String Movile_Consulta_Web = "Movile_Consulta_Web";
    private static final String Movile_Traducir = "Movile_Traducir";
    private static final String Movile_Traduccion_Circuitos = "Movile_Traduccion_Circuitos";
    private static final String Movile_Traduccion_Sitios = "Movile_Traduccion_Sitios";
    
    private static final String Movile_Comprar_Circuito = "Movile_Comprar_Circuito";
    private static final String Movile_Asignar_Circuito = "Movile_Asignar_Circuito";
    private static final String Movile_Finalizar_Circuito = "Movile_Finalizar_Circuito";
    private static final String Movile_Finalizar_Sitio = "Movile_Finalizar_Sitio";
    
    private static final String Movile_Calificacion_Circuito = "Movile_Calificacion_Circuito";
    private static final String Movile_Calificacion_Sitio = "Movile_Calificacion_Sitio";
    private static final String Movile_Calificacion_Usuario = "Movile_Calificacion_Usuario";

    private static final String Movile_Registro_FCM = "Movile_Registro_FCM";
    private static final String Movile_Notificacion = "Movile_Notificacion";

    /**
     * Characters Uri.encode leaves as they are. ':' and '/' keep the scheme and segment separators
     * intact, and '%' lets already-escaped sequences pass through. Everything else, such as
     * spaces, accents or '|', becomes UTF-8 percent escapes, so "Ana María" turns into
     * "Ana%20Mar%C3%ADa". Because '/' is kept, an argument that contains one splits into extra
     * path segments.
     */
    final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * Set only in the constructor. Every builder except Movile_Audio reads info.packageName, so
     * those builders require the constructor's package lookup to have succeeded.
     */
    private PackageInfo info;
    private String id,version;

    /**
     * Audio host prefix, read from the system property tours.audio.url with a default. Unlike url,
     * it can be replaced through setUrl_audio_de, and the new value applies to later Movile_Audio
     * calls.
     */
    private String url_audio_de = System.getProperty("tours.audio.url", "http://api.tours.example/produccion_audios/");

    /**
     * Looks up this app's PackageInfo, then the ANDROID_ID secure setting, then the version name,
     * in that order inside one try. If getPackageInfo throws NameNotFoundException, the two later
     * assignments are skipped and info, id and version all stay null. The annotation only silences
     * lint's warning about reading a hardware identifier.
     */
    @SuppressLint("HardwareIds")
    public LogicaWS(final Context context){
        PackageManager manejador = context.getPackageManager();
        try {
            info = manejador.getPackageInfo(context.getPackageName(), 0);
            id=(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            version = info.versionName;
        }catch (PackageManager.NameNotFoundException e) {    }

    }

    /**
     * Builds an audio file address with no package segment. The four values are joined by
     * underscores and given an .mp3 suffix, so id_app "1", id_idioma "es", idsitio "7" and audio
     * "2" yield a name ending in "1_es_7_2.mp3".
     */
    public String Movile_Audio(String id_app,String id_idioma,String idsitio,String audio){


        String URL = url_audio_de + id_app+"_"+id_idioma+"_"+idsitio+"_"+audio+".mp3";

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Consulta_Macros(){

        String URL = url + "/" + Movile_Consulta_Macros+"/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }


    /**
     * Places the device id between the survey id and the answer id. The server reads segments by
     * position, so swapping arguments changes their meaning.
     */
    public String Movile_Respuesta_Encuesta(String id_encuesta,String id_respuesta){

        String URL = url + "/" + Movile_Respuesta_Encuesta  + "/" + id_encuesta + "/"+ Token_id() + "/" + id_respuesta + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }
    public String Movile_Consulta_Macro_Detalle(String id_macro ,String id_idioma){

        String URL = url + "/" + Movile_Consulta_Macro_Detalle  + "/" + id_macro + "/"+ id_idioma + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Consulta_Ciudades(){

        String URL = url + "/" + Movile_Consulta_Ciudades_Cp + "/" + Token_id() + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }
    public String Movile_Consulta_Categoria(String cp){

        String URL = url + "/" + Movile_Consulta_Categoria + "/" + cp  + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }


    /**
     * Each of the six person fields becomes a separate path segment in the order given. An empty
     * string produces an empty segment ("//"), and values with spaces or accents are
     * percent-escaped by the final encode.
     */
    public String Movile_Insert_Persona(String id_ciudad,String posicion,String nombre,String apellidoPaterno,String apellidoMaterno,String estatus){

        String URL = url + "/" + Movile_Insert_Persona  + "/" + id_ciudad + "/"+ posicion + "/"+ nombre + "/"+ apellidoPaterno + "/"+ apellidoMaterno + "/"+ estatus + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Consulta_Personas(String id_ciudad,String id_idioma){
        String URL = url + "/" + Movile_Consulta_Personas  + "/" + id_ciudad + "/"+ id_idioma + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }


    public String Movile_Consulta_Circuitos(String id_categoria,String id_persona,String id_idioma){
        String URL = url + "/" + Movile_Consulta_Circuitos  + "/" + id_categoria + "/"+ id_persona + "/"+ id_idioma  + "/" + Token_id() + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Consulta_Circuitos_Macro(String id_macro,String id_idioma){
        // Unlike Movile_Consulta_Circuitos and Movile_Consulta_Circuito_Info, this builder puts
        // the device id before the language, right after the macro id.
        String URL = url + "/" + Movile_Consulta_Circuitos_Macro  + "/" + id_macro + "/"+ Token_id() + "/"+ id_idioma + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Consulta_Circuitos_Persona(String id_persona,String id_ciudad,String id_idioma){
        String URL = url + "/" + Movile_Consulta_Circuitos_Persona  + "/" + id_persona + "/"+ id_ciudad + "/"+ id_idioma + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Consulta_Circuito_Info(String id_circuito,String id_idioma){

        String URL = url + "/" + Movile_Consulta_Circuito_Info  + "/" + id_circuito + "/"+ id_idioma + "/" + Token_id() + "/" +info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }
    public String Movile_Consulta_Recorrido_Circuito(String id_circuito,String id_idioma){

        String URL = url + "/" + Movile_Consulta_Recorrido_Circuito  + "/" + id_circuito + "/"+ id_idioma + "/" +info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }
    public String Movile_Consulta_Sitio_Info(String id_sitio,String id_idioma){

        String URL = url + "/" + Movile_Consulta_Sitio_Info  + "/" + id_sitio + "/"+ id_idioma + "/" + Token_id() + "/"  +info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Consulta_Web(String id_sitio,String id_idioma){

        String URL = url + "/" + Movile_Consulta_Web  + "/" + id_sitio + "/"+ id_idioma + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }
    public String Movile_Traducir(String id_app,String id_idioma,String id_traducir){

        String URL = url + "/" + Movile_Traducir  + "/" + id_app + "/"+ id_idioma + "/"+ id_traducir + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }


    public String Movile_Traduccion_Circuitos(String id_persona,String id_idioma){

        String URL = url + "/" + Movile_Traduccion_Circuitos  + "/" + id_persona + "/"+ id_idioma + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }
    public String Movile_Traduccion_Sitios(String id_persona,String id_idioma){

        String URL = url + "/" + Movile_Traduccion_Sitios  + "/" + id_persona + "/"+ id_idioma + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    /**
     * The purchase, assignment and finish-circuit builders share one layout: device id first, then
     * the circuit id, then the package name.
     */
    public String Movile_Comprar_Circuito(String id_cicuito){

        String URL = url + "/" + Movile_Comprar_Circuito + "/" + Token_id() + "/" + id_cicuito  +"/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }
    public String Movile_Asignar_Circuito(String id_cicuito){

        String URL = url + "/" + Movile_Asignar_Circuito + "/" + Token_id() + "/" + id_cicuito  +"/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Finalizar_Circuito(String id_cicuito){

        String URL = url + "/" + Movile_Finalizar_Circuito + "/" + Token_id() + "/" + id_cicuito  +"/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Finalizar_Sitio(String id_sitio,String fecha){

        // The device id and the date share one segment, joined by '|'. Since '|' is not in
        // ALLOWED_URI_CHARS it is sent as "%7C", so id "abc" and fecha "x" give the segment
        // "abc%7Cx".
        String URL = url + "/" + Movile_Finalizar_Sitio + "/" + Token_id() + "|"+fecha+"/" + id_sitio  +"/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    /**
     * The rating builders take the user id as an argument instead of calling Token_id(), so the
     * caller decides which identifier is sent.
     */
    public String Movile_Calificacion_Circuito(String id_circuito,String id_persona,String id_usuario,String calificacion){

        String URL = url + "/" + Movile_Calificacion_Circuito + "/" + id_circuito + "/" + id_persona  + "/" + id_usuario + "/" + calificacion + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Calificacion_Sitio(String id_sitio,String id_persona,String id_usuario,String calificacion){

        String URL = url + "/" + Movile_Calificacion_Sitio + "/" + id_sitio + "/" + id_persona  + "/" + id_usuario + "/" + calificacion  + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    public String Movile_Calificacion_Usuario(String id_usuario,String id_persona,String id_ciudad,String calificacion){

        String URL = url + "/" + Movile_Calificacion_Usuario + "/" + id_usuario + "/" + id_persona  + "/" + id_ciudad + "/" + calificacion + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }


    /**
     * Sends the FCM token together with the device id, whereas Movile_Notificacion below sends the
     * token alone.
     */
    public String Movile_Registro_FCM(String FCM){

        String URL = url + "/" + Movile_Registro_FCM + "/" + Token_id() + "/" + FCM  + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }
    public String Movile_Notificacion(String FCM){

        String URL = url + "/" + Movile_Notificacion + "/" + FCM  + "/"+info.packageName;

        return Uri.encode(URL, ALLOWED_URI_CHARS);
    }

    /**
     * Returns the ANDROID_ID captured by the constructor, or null if that step was skipped. The
     * builders concatenate it unchanged, so a null appears as the text "null" in the path.
     */
    public String Token_id(){
        return id;
    }

    /**
     * Returns the installed app's version name from the same PackageInfo lookup, or null when that
     * lookup failed.
     */
    public String VersionName(){
        return  version;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl_audio_de() {
        return url_audio_de;
    }

    public void setUrl_audio_de(String url_audio_de) {
        this.url_audio_de = url_audio_de;
    }
}

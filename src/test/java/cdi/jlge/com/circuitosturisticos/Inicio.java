package cdi.jlge.com.circuitosturisticos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.time.Duration;
import java.util.Locale;
import java.util.Scanner;

import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import toursservice.ToursService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs the replacement service, launches the app as the launcher does, with Robolectric as the
 * device, and prints each screen that it reaches with its visible texts. The host's part only: the e-mail that an
 * earlier sign-in left on the device (-Dcorreo), permissions granted, GPS on (ConServicio), a location fix (-Dlat,
 * -Dlon; by default in Quito, near circuit 7) that the device's geocoder names by the nearest circuit's city and
 * country in datos.json, and, with -Dcircuito, the circuit that the service holds this device is doing (estado 2).
 * mvn -q test -Dtest=Inicio [-Dcorreo=viajero@example.com [-Dcircuito=7]] [-Dlat=4.5981 -Dlon=-74.076]
 */
@Config(shadows = MainActivityBuscarTest.Lugares.class)
public class Inicio extends ConServicio {

    @Test
    public void iniciar() throws Exception {
        Location fijo = new Location(LocationManager.GPS_PROVIDER);
        fijo.setLatitude(Double.parseDouble(System.getProperty("lat", "-0.2199")));
        fijo.setLongitude(Double.parseDouble(System.getProperty("lon", "-78.5123")));
        fijo.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fijo);
        MainActivityBuscarTest.Lugares.direcciones.clear();
        MainActivityBuscarTest.Lugares.direcciones.add(lugar(fijo));
        if (System.getProperty("correo") != null) {
            app.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE).edit().putString("Correo", System.getProperty("correo")).commit();
        }
        if (System.getProperty("circuito") != null) {
            new Scanner(new URL(new LogicaWS(app).Movile_Asignar_Circuito(System.getProperty("circuito"))).openStream()).close();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int pantalla = 0; intent != null && pantalla < 2; pantalla++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = null;
            // The splash hands on as soon as it has looked the person up; the next screen gets its answers in time.
            for (long fin = System.currentTimeMillis() + (pantalla == 0 ? 15000 : 8000); (pantalla > 0 || intent == null) && System.currentTimeMillis() < fin; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (intent == null) intent = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("\n== " + activity.getClass().getSimpleName());
            imprimir(activity.getWindow().getDecorView());
            // The map shows what the screen drew on it: its markers, by title.
            Fragment mapa = activity instanceof FragmentActivity ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map) : null;
            if (mapa instanceof SupportMapFragment) ((SupportMapFragment) mapa).getMapAsync(m -> { for (Marker k : m.getMarkers()) System.out.println("  [mapa] " + k.getTitle()); });
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device's geocoder: the city and country of the circuit nearest to the fix. */
    private static Address lugar(Location l) throws Exception {
        JSONObject datos = new JSONObject(new Scanner(ToursService.class.getResourceAsStream("datos.json"), "UTF-8").useDelimiter("\\A").next());
        JSONArray cs = datos.getJSONArray("circuitos");
        JSONObject cerca = null;
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            if (cerca == null || Math.hypot(c.getDouble("latitud") - l.getLatitude(), c.getDouble("longitud") - l.getLongitude())
                    < Math.hypot(cerca.getDouble("latitud") - l.getLatitude(), cerca.getDouble("longitud") - l.getLongitude())) cerca = c;
        }
        JSONObject ciudad = datos.getJSONObject("ciudades").getJSONObject(cerca.getString("ciudad"));
        Address a = new Address(new Locale("es"));
        a.setLocality(ciudad.getString("nombre_ciudad"));
        a.setCountryName(ciudad.getString("nombre_pais"));
        return a;
    }

    private static void imprimir(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
    }
}

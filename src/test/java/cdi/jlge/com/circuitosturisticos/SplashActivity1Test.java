/*
 * Drives SplashActivity1 under Robolectric from the app's launch intent and checks what it shows
 * and starts: the art for the locale, the dialog when GPS is off, the location permission flow,
 * the device lookup's choice between LoginActivity and MainActivity, and offline mode. Before each
 * test, a listener on VolleyRP's request queue counts the web calls the screen sends and tracks
 * those not yet finished. iniciadas waits on those counts before reading which activities were
 * started, and the @After step waits for the open calls to drain before removing the listener. The
 * lookup tests put an email into the "PreferenciasUsuario" preferences first, then read back what
 * the splash stored.
 */
package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import cdi.jlge.com.circuitosturisticos.Modelos.AdminSqlLiteOpenHelper;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SplashActivity1 as the launcher starts it: art, GPS, permissions, the device lookup, offline mode. */
public class SplashActivity1Test extends ConServicio {
    private static final String FINA = Manifest.permission.ACCESS_FINE_LOCATION;
    /** The web service calls this test's screens sent, and those not yet answered. */
    private final AtomicInteger enviadas = new AtomicInteger();
    private final Set<Request<?>> pendientes = ConcurrentHashMap.newKeySet();
    /**
     * A request is counted once even if it is queued again, because only a successful add to
     * pendientes increments enviadas; REQUEST_FINISHED removes it whether it succeeded or failed,
     * so pendientes also empties after errors.
     */
    private final RequestQueue.RequestEventListener contador = (r, e) -> {
        if (e == RequestQueue.RequestEvent.REQUEST_QUEUED && pendientes.add(r)) enviadas.incrementAndGet();
        if (e == RequestQueue.RequestEvent.REQUEST_FINISHED) pendientes.remove(r);
    };

    /**
     * Registered before setup() runs, so the calls the splash makes during its start are counted;
     * JUnit builds a new instance per test, so enviadas starts at zero each time.
     */
    @Before
    public void contar() {
        VolleyRP.getInstance(app).getRequestQueue().addRequestEventListener(contador);
    }

    /**
     * Waiting until pendientes is empty keeps a call from this test from finishing during the next
     * one; removing the listener afterwards keeps later calls on that queue from changing this
     * instance's counters.
     */
    @After
    public void noContar() throws Exception {
        esperar(pendientes::isEmpty);
        VolleyRP.getInstance(app).getRequestQueue().removeRequestEventListener(contador);
    }

    /**
     * Uses the package's launch intent so the activity gets the same intent a launcher start
     * gives; each test calls setup() itself.
     */
    private ActivityController<SplashActivity1> splash() {
        return Robolectric.buildActivity(SplashActivity1.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Every app screen the splash started once the web service answered all its calls (no permission prompts). */
    private List<String> iniciadas(Activity a) throws Exception {
        // Both conditions are needed: pendientes is also empty before the first call is queued, so
        // enviadas > 0 shows the lookup has actually started.
        assertTrue(esperar(() -> enviadas.get() > 0 && pendientes.isEmpty()));
        List<String> r = new ArrayList<>();
        // Drains the started-activity queue. Intents with no component, such as the location
        // settings action, are skipped, and names come back short, e.g. ".LoginActivity" for a
        // class in the app package.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) if (i.getComponent() != null) r.add(i.getComponent().getShortClassName());
        return r;
    }

    /**
     * The preferences the splash reads the email from and, per the assertions below, writes
     * Nombre, Estado and Id_Circuito to or clears Correo from.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
    }

    @Test
    @Config(qualifiers = "fr")
    public void arteSegunIdioma() {
        // The "fr" qualifier sets the locale, so the image must have been built from sl_frances;
        // getCreatedFromResId reports which resource created the drawable.
        ImageView sl = splash().setup().get().findViewById(R.id.sl);
        assertEquals(R.drawable.sl_frances, shadowOf(sl.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void gpsApagadoAbreAjustes() {
        // The GPS provider is turned off before setup(), so the splash meets it during its start
        // and shows the location dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SplashActivity1 a = splash().setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.ubicacion), ((TextView) d.findViewById(R.id.titulo)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.aceptar).getVisibility());
        // The dialog's layout is shared: aceptar is hidden and the cancelar button carries the OK
        // label.
        Button ok = d.findViewById(R.id.cancelar);
        assertEquals(app.getString(R.string.ok), ok.getText().toString());
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // Activities started earlier were drained just above, so the next one read is the one this
        // click started.
        ok.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(d.isShowing());
    }

    @Test
    public void pideUbicacion() throws Exception {
        shadowOf(app).denyPermissions(FINA);
        // Denied with rationale true: the request must use code 200 and ask only for fine
        // location, and no web call may go out before a grant.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINA, true);
        SplashActivity1 a = splash().setup().get();
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        assertEquals(200, p.requestCode);
        assertArrayEquals(new String[]{FINA}, p.requestedPermissions);
        assertEquals(0, enviadas.get());
        // denied: the reason is shown and OK asks again
        a.onRequestPermissionsResult(200, new String[]{FINA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted; assertNotSame then shows a second
        // PermissionsRequest was recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(p, shadowOf(a).getLastRequestedPermission());
        // granted: the device lookup goes on
        shadowOf(app).grantPermissions(FINA);
        // Granting in the shadow app as well makes any later permission check agree with the
        // result sent here.
        a.onRequestPermissionsResult(200, new String[]{FINA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(".LoginActivity"), iniciadas(a));
    }

    /** Android answers a request for a permission already held at once: granted. */
    private List<String> arrancar() throws Exception {
        SplashActivity1 a = splash().setup().get();
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        // Answers with the recorded code and permission list so the splash sees the reply to its
        // own request; if nothing was requested, no result is sent.
        if (p != null) a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        List<String> r = iniciadas(a);
        // The splash must finish itself once it has handed off to the next screen.
        assertTrue(a.isFinishing());
        return r;
    }

    @Test
    public void dispositivoDesconocidoVaALogin() throws Exception {
        // With this address stored, the launch must lead to LoginActivity and the stored email
        // must be cleared.
        prefs().edit().putString("Correo", "nadie@example.com").commit();
        assertEquals(List.of(".LoginActivity"), arrancar());
        assertNull(prefs().getString("Correo", null));
    }

    @Test
    public void dispositivoConocidoVaAMain() throws Exception {
        prefs().edit().putString("Correo", "viajero@example.com").commit();
        assertEquals(List.of(".MainActivity"), arrancar());
        assertEquals("Viajero", prefs().getString("Nombre", ""));
        assertEquals(1, prefs().getInt("Estado", 0));
        // a circuit running on this device: estado 2 keeps its id
        new Scanner(new URL(new LogicaWS(app).Movile_Asignar_Circuito("5")).openStream()).close();
        assertEquals(List.of(".MainActivity"), arrancar());
        assertEquals(2, prefs().getInt("Estado", 0));
        assertEquals("5", prefs().getString("Id_Circuito", ""));
        assertEquals("viajero@example.com", prefs().getString("Correo", ""));
    }

    @Test
    public void almacenamientoPedidoAlEmpezarBuscaUnaSolaVez() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().edit().putString("Correo", "viajero@example.com").commit();
        // Exactly one ".MainActivity" is expected, so a second lookup after the storage permission
        // request would start another and fail the assertion.
        assertEquals(List.of(".MainActivity"), arrancar());
    }

    @Test
    public void sinConexion() throws Exception {
        // A circuit saved in the local database before launch, so the offline screen has one to
        // open.
        new AdminSqlLiteOpenHelper(app).InsertCircuitos("5", "Centro Histórico", "Bienvenido");
        // A sticky broadcast also reaches receivers registered later, so the splash already sees
        // no connectivity during setup().
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        SplashActivity1 a = splash().setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.conexion).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.loder).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.descargas).getVisibility());
        a.findViewById(R.id.reintentar).performClick();
        // Retrying while offline must send nothing to the web service.
        assertEquals(0, enviadas.get());
        a.findViewById(R.id.descargas).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SimpleMapViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("0", i.getStringExtra("Descarga"));
        // back online: banner and button go, the lookup runs
        app.removeStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The sticky offline intent is removed first so a later registration no longer receives
        // it; this plain broadcast has no EXTRA_NO_CONNECTIVITY, so it reports the network as
        // back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // iniciadas waits for the lookup this broadcast started; with no stored email the result
        // is LoginActivity.
        assertEquals(List.of(".LoginActivity"), iniciadas(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.conexion).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.descargas).getVisibility());
    }
}

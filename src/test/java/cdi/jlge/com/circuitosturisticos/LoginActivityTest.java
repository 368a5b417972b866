/*
 * Drives LoginActivity under Robolectric against the service that ConServicio serves, down each
 * way in: a typed e-mail, the two account-based sign-ins, error pages in place of JSON, lost
 * connection and the create-account link. Each sign-in path is set up by adding device accounts
 * and clicking a button. The test then reads back the toast, the progress bar, the
 * PreferenciasUsuario values the activity writes and the next activity it starts. persona asks the
 * same service directly, so a test can see what the app registered there.
 */
package cdi.jlge.com.circuitosturisticos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity as SplashActivity1 starts it: e-mail, Google and Facebook sign-in, retry, create account. */
public class LoginActivityTest extends ConServicio {

    /** The app now calls a relay to the service where op answers an error page (no JSON); other calls pass through. */
    private void paginaDeErrorEn(String op) throws Exception {
        // relevo gets the request path and the real answer and returns what the app sees; matching
        // "/op/" with both slashes keeps an operation whose name only starts with op from being
        // caught.
        relevo((ruta, r) -> ruta.contains("/" + op + "/") ? "<html><body>Service Unavailable</body></html>" : r);
    }

    private LoginActivity login() {
        // setup() runs create, start and resume, so views and click listeners exist before any
        // click.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
    }

    /** Waits for the screen the activity opens; null if it opens none. */
    static String siguiente(Activity a) throws Exception {
        Intent[] i = {null};
        // The one-element array lets the lambda keep what it polled; if esperar gives up, i[0] is
        // still null and null is returned.
        esperar(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0] == null ? null : i[0].getComponent().getShortClassName();
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
    }

    /** The name the web service keeps for this e-mail, or its "resultado" when it knows none. */
    static String persona(Context c, String correo) throws Exception {
        LogicaWS ws = new LogicaWS(c);
        // The whole answer is read in one piece ("\\A" delimiter), and every backslash-escaped
        // quote becomes a plain quote so the embedded JSON text can be parsed.
        String s = new Scanner(new URL(ws.Movile_Consulta_Personas(correo, ws.Token_id())).openStream(), "UTF-8").useDelimiter("\\A").next()
                .replaceAll("[\\\\][\"]", "\"");
        // Only the span from the first '{' to the last '}' is parsed, which drops any wrapper
        // around the object; the first row of its "Table" array is the person.
        JSONObject p = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1)).getJSONArray("Table").getJSONObject(0);
        // A known person has nombres_persona; otherwise the row's resultado is returned, or an
        // empty string when neither key exists.
        return p.optString("nombres_persona", p.optString("resultado"));
    }

    private void cuenta(String correo, String tipo, String nombre, String cumple) {
        // The account type decides which button's flow can find it: these tests add "com.google"
        // accounts for ingresar_google and "com.facebook" ones for login_button.
        Account c = new Account(correo, tipo);
        AccountManager am = AccountManager.get(app);
        shadowOf(am).addAccount(c);
        // name and birthday are stored as account user data; cumple may be null, as in the Google
        // cases.
        am.setUserData(c, "name", nombre);
        am.setUserData(c, "birthday", cumple);
    }

    /** The sign-in screen runs and its answer comes back to the login screen, as Android hands it on. */
    private void firmar(LoginActivity a, int boton) {
        // The click only records a started-for-result intent; nothing runs the sign-in screen
        // until the test builds it below.
        a.findViewById(boton).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Reading the plain started-activity queue also takes this intent off it, so a later
        // siguiente sees only the screen opened after sign-in.
        assertEquals(r.intent, shadowOf(a).getNextStartedActivity());
        Activity s = Robolectric.buildActivity(SignInActivity.class, r.intent).create().get();
        // Only create() runs on SignInActivity; the result code and intent it has set by then are
        // delivered to the login screen's result handler.
        shadowOf(a).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    private void ingresar(LoginActivity a, String correo) {
        ((EditText) a.findViewById(R.id.correo)).setText(correo);
        // The caller checks the outcome; this only types the address and presses ingresar.
        a.findViewById(R.id.ingresar).performClick();
    }

    @Test
    public void ingresarConCorreo() throws Exception {
        LoginActivity a = login();
        // An address with no dot in its domain fails the format check synchronously: the toast is
        // there without any waiting.
        ingresar(a, "viajero@example");
        assertEquals(app.getString(R.string.Formato_Correo), ShadowToast.getTextOfLatestToast());
        // A well-formed e-mail the service does not know: the not-found toast arrives later, so it
        // is polled, and then the spinner must be hidden again with no screen opened.
        ingresar(a, "nadie@example.com");
        assertTrue(esperar(() -> app.getString(R.string.cuenta_no_encontrada).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.pBar).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        // A known e-mail opens MainActivity, finishes the login screen and stores the name, the
        // e-mail and Estado 1.
        ingresar(a, "viajero@example.com");
        assertEquals(".MainActivity", siguiente(a));
        assertTrue(a.isFinishing());
        assertEquals("Viajero", prefs(app).getString("Nombre", ""));
        assertEquals("viajero@example.com", prefs(app).getString("Correo", ""));
        assertEquals(1, prefs(app).getInt("Estado", 0));
        assertEquals(app.getString(R.string.Correo) + " viajero@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ingresarConGoogle() throws Exception {
        // A Google account the service does not know yet gets registered: the created-account
        // toast shows, and persona then finds the name the account gave.
        cuenta("nuevo@example.com", "com.google", "Nuevo", null);
        LoginActivity a = login();
        firmar(a, R.id.ingresar_google);
        assertEquals(".MainActivity", siguiente(a));
        assertEquals(app.getString(R.string.cuenta_creada), ShadowToast.getTextOfLatestToast());
        assertEquals("nuevo@example.com", prefs(app).getString("Correo", ""));
        assertEquals("Nuevo", persona(app, "nuevo@example.com"));
        // a known person goes on with the name the service keeps
        AccountManager am = AccountManager.get(app);
        // Clearing all accounts leaves only the next one for the sign-in screen to pick.
        shadowOf(am).removeAllAccounts();
        // The account's name "Otro" is not used; the stored Nombre comes from the service's record
        // for this e-mail.
        cuenta("viajero@example.com", "com.google", "Otro", null);
        a = login();
        firmar(a, R.id.ingresar_google);
        assertEquals(".MainActivity", siguiente(a));
        assertEquals("Viajero", prefs(app).getString("Nombre", ""));
        assertEquals("viajero@example.com", prefs(app).getString("Correo", ""));
    }

    @Test
    public void ingresarConFacebook() throws Exception {
        // The birthday is given month/day/year; the accented name must reach both the preferences
        // and the service unchanged.
        cuenta("ana@example.com", "com.facebook", "Ana María", "04/15/1990");
        LoginActivity a = login();
        // The button shows the app's own R.string.facebook label.
        assertEquals(app.getString(R.string.facebook), ((TextView) a.findViewById(R.id.login_button)).getText().toString());
        firmar(a, R.id.login_button);
        assertEquals(".MainActivity", siguiente(a));
        assertEquals("Ana María", prefs(app).getString("Nombre", ""));
        assertEquals("Ana María", persona(app, "ana@example.com"));
    }

    @Test
    public void respuestaSinJsonDejaLaPantallaLista() throws Exception {
        // e-mail sign-in: the lookup answers an error page
        paginaDeErrorEn("Movile_Consulta_Personas");
        LoginActivity a = login();
        ingresar(a, "viajero@example.com");
        // The screen must hand back the spinner (INVISIBLE) rather than stay busy, and must open
        // nothing.
        assertTrue(esperar(() -> a.findViewById(R.id.pBar).getVisibility() == View.INVISIBLE));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Google sign-in of someone new: the lookup finds no one and the registration answers an error page
        paginaDeErrorEn("Movile_Insert_Persona");
        cuenta("nuevo@example.com", "com.google", "Nuevo", null);
        LoginActivity b = login();
        firmar(b, R.id.ingresar_google);
        // When registration gets an error page, the cuenta_ya_existe toast is shown and the screen
        // is left usable.
        assertTrue(esperar(() -> app.getString(R.string.cuenta_ya_existe).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.INVISIBLE, b.findViewById(R.id.pBar).getVisibility());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void facebookSinPerfilOSinCorreoAvisa() throws Exception {
        cuenta("+593991234567", "com.facebook", "Ana María", null); // signed up with a phone number: no e-mail to share
        LoginActivity a = login();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the missing-network case.
        NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // the profile request fails
        firmar(a, R.id.login_button);
        // Idling runs the posted work, so the toast and the spinner are final before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.pBar).getVisibility());
        assertEquals(app.getString(R.string.No_Disponible), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(red);
        // Resetting toasts makes the second No_Disponible prove a new notice rather than the old
        // one.
        ShadowToast.reset();
        // With the network back, the account still carries a phone number in place of an e-mail,
        // so the same notice follows and nothing opens.
        firmar(a, R.id.login_button);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.pBar).getVisibility());
        assertEquals(app.getString(R.string.No_Disponible), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void reintentarSinConexion() throws Exception {
        LoginActivity a = login();
        // A connectivity broadcast with EXTRA_NO_CONNECTIVITY true is what shows the conexion
        // banner.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.conexion).getVisibility());
        ingresar(a, "viajero@example.com");
        // While offline, ingresar is refused with the Conexion toast.
        assertEquals(app.getString(R.string.Conexion), ShadowToast.getTextOfLatestToast());
        View reintentar = a.findViewById(R.id.reintentar);
        reintentar.performClick();
        // Retry hides its own button and shows progress_net for the length of the attempt.
        assertEquals(View.INVISIBLE, reintentar.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress_net).getVisibility());
        ShadowToast.reset();
        // After three seconds the attempt has ended: the button is back, the progress is hidden
        // and the Conexion toast shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, reintentar.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_net).getVisibility());
        assertEquals(app.getString(R.string.Conexion), ShadowToast.getTextOfLatestToast());
        // A broadcast without the extra counts as connected and removes the banner entirely (GONE,
        // not INVISIBLE).
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.conexion).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void crearCuenta() throws Exception {
        LoginActivity a = login();
        TextView crear = a.findViewById(R.id.crear_cuenta);
        // The create-account text carries exactly one underline span across its length.
        assertEquals(1, ((Spanned) crear.getText()).getSpans(0, crear.length(), UnderlineSpan.class).length);
        crear.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), i.getComponent().getClassName());
        // RegisterActivity starts with no extras, and the login screen is not finished, so it
        // stays underneath.
        assertNull(i.getExtras());
        assertFalse(a.isFinishing());
    }
}

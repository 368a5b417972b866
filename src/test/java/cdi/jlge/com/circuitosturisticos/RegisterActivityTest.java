/*
 * Drives the registration screen under Robolectric through one helper, registro, which builds the
 * activity from a plain intent, fills the name and e-mail fields and clicks the register button.
 * Each test then reads the latest toast, the next started activity and the state shared through
 * the base class and LoginActivityTest's static helpers. An accepted address must open
 * MainActivity, finish the screen and store the name, the e-mail and Estado 1. A rejected address
 * must start nothing.
 */
package cdi.jlge.com.circuitosturisticos;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static cdi.jlge.com.circuitosturisticos.LoginActivityTest.persona;
import static cdi.jlge.com.circuitosturisticos.LoginActivityTest.prefs;
import static cdi.jlge.com.circuitosturisticos.LoginActivityTest.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RegisterActivity as LoginActivity's "create account" starts it (no extras). */
public class RegisterActivityTest extends ConServicio {

    private RegisterActivity registro(String nombre, String correo) {
        // setup() takes the activity through create, start and resume, so the views exist before
        // the fields are filled.
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.txtNombreRegistro)).setText(nombre);
        ((EditText) a.findViewById(R.id.txtCorreoRegistro)).setText(correo);
        a.findViewById(R.id.btnRegistrar).performClick();
        return a;
    }

    @Test
    public void registraYAbreMain() throws Exception {
        RegisterActivity a = registro("Ana María", "ana@example.com");
        assertEquals(".MainActivity", siguiente(a));
        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.cuenta_creada), ShadowToast.getTextOfLatestToast());
        assertEquals("Ana María", prefs(app).getString("Nombre", ""));
        assertEquals("ana@example.com", prefs(app).getString("Correo", ""));
        assertEquals(1, prefs(app).getInt("Estado", 0));
        assertEquals("Ana María", persona(app, "ana@example.com"));
    }

    @Test
    public void rechazos() throws Exception {
        // An address with no part after the domain's dot fails the format check, so nothing
        // reaches storage and persona answers "no se hizo" for it.
        RegisterActivity a = registro("Ana", "ana@example");
        assertEquals(app.getString(R.string.Formato_Correo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("no se hizo", persona(app, "ana@example"));
        // an address another device registered
        a = registro("Ana", "viajero@example.com");
        // This rejection arrives after the click returns, so the toast is polled through esperar
        // instead of being read at once.
        assertTrue(esperar(() -> app.getString(R.string.cuenta_ya_existe).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}

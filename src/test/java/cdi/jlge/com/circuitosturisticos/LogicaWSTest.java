/*
 * Checks that LogicaWS builds request URLs by percent-encoding each argument as its own path
 * segment and ending them with the app's package name.
 */
package cdi.jlge.com.circuitosturisticos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogicaWSTest {

    @Test
    public void codificaCadaArgumentoComoSegmentoYTerminaEnElPaquete() {
        LogicaWS ws = new LogicaWS(RuntimeEnvironment.getApplication());
        // Non-ASCII letters come out as UTF-8 percent escapes and the space as %20.
        String url = ws.Movile_Traducir("¿Qué tal?", "es", "en");
        assertTrue(url, url.endsWith("/Movile_Traducir/%C2%BFQu%C3%A9%20tal?/es/en/cdi.jlge.com.circuitosturisticos"));
        assertTrue(ws.Movile_Finalizar_Sitio("12", "1").contains("%7C1/12/"));
    }
}

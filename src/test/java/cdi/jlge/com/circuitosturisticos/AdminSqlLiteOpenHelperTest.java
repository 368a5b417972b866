/*
 * Robolectric tests of the local database helper for downloaded circuits. The first test
 * round-trips one circuit and its two sites through insert, lookups, a site update and deletion by
 * name. The second runs onUpgrade by hand and checks that the tables come back empty but still
 * accept new rows.
 */
package cdi.jlge.com.circuitosturisticos;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cdi.jlge.com.circuitosturisticos.Modelos.AdminSqlLiteOpenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdminSqlLiteOpenHelperTest {

    @Test
    public void guardaLeeActualizaYEliminaUnCircuitoDescargado() {
        AdminSqlLiteOpenHelper db = new AdminSqlLiteOpenHelper(RuntimeEnvironment.getApplication());
        assertTrue(db.InsertCircuitos("7", "Centro", "Contexto") > 0);
        db.InsertSitio("71", "7", "Plaza", "Corta", "4.59", "-74.07", "Siga", "1", "0");
        db.InsertSitio("72", "7", "Museo", "Corta", "4.60", "-74.06", "Siga", "2", "0");

        Cursor circuito = db.ConsultaCircuitoMarcador("Centro");
        assertTrue(circuito.moveToFirst());
        assertEquals("7", circuito.getString(0));
        assertEquals(1, db.ConsultaCircuitosId("7").getCount());

        // ActualizarSitio answers "1" for an existing site id and "0" for an unknown one such as
        // 99.
        assertEquals("1", db.ActualizarSitio("72", "1"));
        assertEquals("0", db.ActualizarSitio("99", "1"));
        Cursor sitios = db.ConsultaSitio("7");
        assertEquals(2, sitios.getCount());
        // The second row is expected to be site 72, whose column 8 was inserted as "0" and now
        // reads the "1" just written.
        sitios.moveToPosition(1);
        assertEquals("1", sitios.getString(8));

        // Deleting by circuit name reports one row and also removes the circuit's sites, since
        // ConsultaSitio("7") then comes back empty.
        assertEquals(Integer.valueOf(1), db.EliminarCircuito("Centro"));
        assertEquals(0, db.ConsultaSitio("7").getCount());
        assertEquals(0, db.ConsultaCircuitos().getCount());
    }

    @Test
    public void unaVersionNuevaDelEsquemaDejaLasTablasVaciasYUsables() {
        AdminSqlLiteOpenHelper antes = new AdminSqlLiteOpenHelper(RuntimeEnvironment.getApplication());
        antes.InsertCircuitos("7", "Centro", "Contexto");
        // A raised version reaches onUpgrade when the database is first opened, before any helper method runs.
        AdminSqlLiteOpenHelper db = new AdminSqlLiteOpenHelper(RuntimeEnvironment.getApplication());
        // The upgrade runs on the database the first helper opened, with circuit 7 still in it.
        db.onUpgrade(antes.getWritableDatabase(), 1, 2);
        assertEquals(0, db.ConsultaCircuitos().getCount());
        assertTrue(db.InsertCircuitos("8", "Norte", "Contexto") > 0);
        db.InsertSitio("81", "8", "Parque", "Corta", "4.70", "-74.05", "Siga", "1", "0");
        assertEquals(1, db.ConsultaSitio("8").getCount());
    }
}

/*
 * Keeps tour circuits and their sites in a local SQLite database of two tables, where each sitio
 * row points to its circuit through fk_circuito holding that circuit's id_circuito. Writes go
 * through InsertCircuitos, InsertSitio and ActualizarSitio, while reads return raw Cursors that
 * the caller must close. EliminarCircuito looks a circuit up by name and removes its sites before
 * the circuit itself. Each method asks getWritableDatabase for the handle it uses, so none depends
 * on an earlier call.
 */
package cdi.jlge.com.circuitosturisticos.Modelos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdminSqlLiteOpenHelper extends SQLiteOpenHelper {
    public SQLiteDatabase AppToTrip;
    public static final String CT = "AppToTrip.db";

    //Campos de circuto
    public static final String circuito ="circuito";
    public static final String id_circuito = "id_circuito";
    public static final String nombre_circuito = "nombre_circuito";
    public static final String contexto = "contexto";

    //Campos de sitio
    public static final String sitio = "sitio";

    public AdminSqlLiteOpenHelper(Context context) {
        // Raising this version number above 1 is what makes onUpgrade run.
        super(context, CT, null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT, so coordinates and orden are stored and compared as text; for
        // example '10' sorts before '9'.
        db.execSQL("create table circuito(id_circuito TEXT PRIMARY KEY,nombre_circuito TEXT,contexto TEXT)");
        db.execSQL("create table sitio(id_sitio TEXT PRIMARY KEY,fk_circuito TEXT,nombre_sitio TEXT,descripcion_corta_sitio TEXT," +
                "latitud TEXT,longitud TEXT,indicaciones TEXT,orden TEXT,estado TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        //Debe hacerse las instrucciones para que cuando la vbase de datos cambios se ejecuta.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+circuito);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+sitio);
        // Both tables are dropped and rebuilt empty, so every stored circuit and site is lost on a
        // version change.
        onCreate(sqLiteDatabase);
    }

    //Metodo para insertar los circutos
    public long InsertCircuitos (String id_Circuito, String nombre_Circuito, String contextos){

        long resultadoGuardado;
        AppToTrip = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AdminSqlLiteOpenHelper.id_circuito,id_Circuito);
        values.put(AdminSqlLiteOpenHelper.nombre_circuito,nombre_Circuito);
        values.put(AdminSqlLiteOpenHelper.contexto,contextos);

        // insert returns the new row id, or -1 when the row is refused, such as a second circuit
        // with the same id_circuito.
        resultadoGuardado = AppToTrip.insert(circuito,null,values);
        return resultadoGuardado;
    }

    //Metodo para insertar los sitios
    public long InsertSitio (String id_sitio, String fk_circuito, String nombre_sitio, String descripcion_corta_sitio,
                             String latitud,String longitud,String indicaciones,String orden,String estado){

        // The returned value stays 1; a refused row, such as a duplicate id_sitio, shows up as an
        // SQLException from execSQL instead.
        long resultado =1;
        AppToTrip = getWritableDatabase();
        // Values bind by position in the column order of the create statement, so the arguments
        // must keep that order; String.valueOf turns a null argument into the text "null".
        AppToTrip.execSQL("insert into sitio values (?,?,?,?,?,?,?,?,?)", new Object[]{
                String.valueOf(id_sitio), String.valueOf(fk_circuito), String.valueOf(nombre_sitio),
                String.valueOf(descripcion_corta_sitio), String.valueOf(latitud), String.valueOf(longitud),
                String.valueOf(indicaciones), String.valueOf(orden), String.valueOf(estado)});

        return resultado;
    }

    public Cursor ConsultaCircuitos(){
        // The cursor stays open until the caller closes it.
        Cursor cursor = AdminSqlLiteOpenHelper.this.getWritableDatabase().rawQuery("Select * from circuito",null);

        return  cursor;
    }

    public Cursor ConsultaCircuitosId(String idCircuito){
        Cursor cursor = AdminSqlLiteOpenHelper.this.getWritableDatabase().rawQuery(
                "Select * from circuito where id_circuito=?",new String[]{String.valueOf(idCircuito)});

        return  cursor;
    }

    public Integer EliminarCircuito(String nombre){
        SQLiteDatabase sqLiteDatabase = AdminSqlLiteOpenHelper.this.getWritableDatabase();
        Cursor cursor;

        // With several circuits of the same name the loop keeps the last id; with none, id keeps
        // its initial value and the deletes below match only rows keyed by that value.
        cursor = sqLiteDatabase.rawQuery("Select id_circuito from  circuito where nombre_circuito =?",
                new String[]{String.valueOf(nombre)});
        String id = "";
        if (cursor.moveToFirst()){
            do{
                id = cursor.getString(0);
            }while (cursor.moveToNext());
        }
        // Sites go first so no sitio row is left with an fk_circuito whose circuit is gone; delete
        // returns the count of rows removed.
        Integer result = sqLiteDatabase.delete("sitio","fk_circuito =?",new String[]{id});
        if(result!=-1) {
            result = sqLiteDatabase.delete("circuito", "id_circuito =?", new String[]{id});
        }

        // The result is the number of circuit rows removed, 0 when the name matched nothing.
        return result;
    }

    public Cursor ConsultaCircuitoMarcador(String nombre){
        Cursor cursor = AdminSqlLiteOpenHelper.this.getWritableDatabase().rawQuery(
                "Select * from  circuito where nombre_circuito =?",new String[]{String.valueOf(nombre)});

        return  cursor;
    }

    public Cursor ConsultaSitio(String fk){
        Cursor cursor = AdminSqlLiteOpenHelper.this.getWritableDatabase().rawQuery(
                "Select * from sitio where fk_circuito = ?",new String[]{String.valueOf(fk)});

        return cursor;
    }

    public String ActualizarSitio(String id_sitio, String estado){
        SQLiteDatabase sqLiteDatabase = AdminSqlLiteOpenHelper.this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id_sitio",id_sitio);
        contentValues.put("estado",estado);
        // id_sitio is rewritten with its own value, so only estado changes; the row count comes
        // back as text, e.g. "1", or "0" for an unknown id.
        return String.valueOf(sqLiteDatabase.update("sitio",contentValues,"id_sitio =?",new String[]{id_sitio}));
    }
}

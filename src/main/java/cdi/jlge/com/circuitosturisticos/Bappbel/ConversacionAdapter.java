/*
 * Shows a two-sided conversation of interpretation and translation pairs, with its own layout for
 * each speaker, and lets the user select messages. Check is 1 in normal mode, where the play icon
 * replays a message through Bappbel.Repetir, and 2 in selection mode, where taps toggle Enviar
 * between 3 (selected) and 1. After a selection change, Comprobar rescans the list and switches
 * the host Bappbel's buttons and menu items between the two modes. It also nudges Bappbel's
 * ContadorAtras up or down by 5. The context must be a Bappbel, since each action casts it.
 */
package cdi.jlge.com.circuitosturisticos.Bappbel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cdi.jlge.com.circuitosturisticos.Modelos.EstructuraConversacion;
import cdi.jlge.com.circuitosturisticos.R;

import java.util.ArrayList;

public class ConversacionAdapter extends RecyclerView.Adapter<ConversacionAdapter.ConversacionViewHolder> {

    private final ArrayList<EstructuraConversacion> estructuraconversacion;
    private final Context context;
    /**
     * Picks the text sizes: "Grande", "Mediano", or anything else for the smallest pair; it must
     * not be null, since switching on a null String throws.
     */
    private final String Recurso;
    /**
     * 1 means normal mode and 2 means at least one message was selected when it was last set;
     * Comprobar sets it.
     */
    private int Check;

    ConversacionAdapter(ArrayList<EstructuraConversacion> estructuraconversacion, Context context, String Recurso) {

        this.estructuraconversacion = estructuraconversacion;
        this.context = context;
        Check = 1;
        this.Recurso = Recurso;

    }

    @Override
    public int getItemViewType(int position) {
        // Only message type 1 gets view type 1; any other value, including unexpected ones, gets
        // the second speaker's layout.
        if (estructuraconversacion.get(position).getTipo_mensaje()==1)
            return 1;
        else
            return 2;

    }

    @NonNull
    @Override
    public ConversacionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        if (viewType==1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_mensajes_bpp, parent, false);
            return new ConversacionViewHolder(view);
        }else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_mensajes2_bpp, parent, false);
            return new ConversacionViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull final ConversacionViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // Selection highlighting is reapplied on every bind, because recycled holders still carry
        // the state of the item they last showed; in normal mode every row shows unselected.
        if (Check == 2) {
            // An unselected row seen in selection mode also triggers Comprobar, which checks again
            // whether any selection remains.
            if (estructuraconversacion.get(position).getEnviar()==3) {
                holder.Reproducir.setVisibility(View.INVISIBLE);
                holder.itemselect.setBackgroundColor(Color.parseColor("#402979FF"));
            }else {
                holder.Reproducir.setVisibility(View.VISIBLE);
                holder.itemselect.setBackgroundColor(Color.parseColor("#fafafa"));
                Comprobar();
            }
        } else {
            holder.Reproducir.setVisibility(View.VISIBLE);
            holder.itemselect.setBackgroundColor(Color.parseColor("#fafafa"));
        }

        // Each size option sets the translation one step larger than the interpretation, for
        // example "Mediano" gives mediano and pequeño.
        switch (Recurso) {
            case "Grande":
                holder.Tv_traduccion.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.grande));
                holder.Tv_interpretacion.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.mediano));
                break;
            case "Mediano":
                holder.Tv_traduccion.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.mediano));
                holder.Tv_interpretacion.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.pequeño));
                break;
            default:
                holder.Tv_traduccion.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.pequeño));
                holder.Tv_interpretacion.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.mini));
                break;
        }
        holder.Tv_interpretacion.setText(estructuraconversacion.get(position).getInterpretacion());
        holder.Tv_traduccion.setText(estructuraconversacion.get(position).getTraduccion());

        holder.Reproducir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In normal mode the play icon replays the message; a type other than 1 or 2 does
                // nothing.
                if (Check != 2) {
                    if (estructuraconversacion.get(position).getTipo_mensaje() == 1)
                        Usuario1(position);
                    else if (estructuraconversacion.get(position).getTipo_mensaje() == 2)
                        Usuario2(position);
                } else {
                    // In selection mode the icon toggles the row, hiding itself while selected;
                    // deselecting runs Comprobar, which may leave selection mode if this was the
                    // last selected row.
                    if (estructuraconversacion.get(position).getEnviar() != 3) {
                        estructuraconversacion.get(position).setEnviar(3);
                        holder.Reproducir.setVisibility(View.INVISIBLE);
                        holder.itemselect.setBackgroundColor(Color.parseColor("#402979FF"));
                    } else {
                        estructuraconversacion.get(position).setEnviar(1);
                        holder.Reproducir.setVisibility(View.VISIBLE);
                        holder.itemselect.setBackgroundColor(Color.parseColor("#fafafa"));
                        Comprobar();
                    }
                }

            }

        });

        // A long press always selects the row and runs Comprobar, where the -5 and +5 cancel
        // because this row is now selected; the extra ContadorAtras call then raises the counter
        // by 5. From 0, a long press leaves 5, and deselecting that single row afterwards brings
        // it back to 0.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                estructuraconversacion.get(position).setEnviar(3);
                holder.Reproducir.setVisibility(View.INVISIBLE);
                holder.itemselect.setBackgroundColor(Color.parseColor("#402979FF"));
                Comprobar();
                ContadorAtras();
                return true;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Plain taps change selection only in selection mode; in normal mode they do
                // nothing, so a long press is needed to enter it.
                if (Check == 2) {
                    if (estructuraconversacion.get(position).getEnviar() != 3) {
                        estructuraconversacion.get(position).setEnviar(3);
                        holder.Reproducir.setVisibility(View.INVISIBLE);
                        holder.itemselect.setBackgroundColor(Color.parseColor("#402979FF"));
                    } else {
                        estructuraconversacion.get(position).setEnviar(1);
                        holder.Reproducir.setVisibility(View.VISIBLE);
                        holder.itemselect.setBackgroundColor(Color.parseColor("#fafafa"));
                        Comprobar();
                    }


                }



            }
        });

    }

    /**
     * Resets the host to normal-mode controls and lowers the counter by 5 first, then scans for
     * any selected message; finding one switches back to selection mode and adds the 5 again, so
     * the counter changes only when the selection becomes empty.
     */
    private void Comprobar() {
        Bappbel bappbel = (Bappbel) context;
        bappbel.compartir.setVisible(false);
        bappbel.limpiar.setVisible(true);
        bappbel.BtnHablar1.setVisibility(View.VISIBLE);
        bappbel.BtnHablar2.setVisibility(View.VISIBLE);
        bappbel.opcionesO.setVisibility(View.VISIBLE);
        bappbel.opciones.setVisibility(View.VISIBLE);
        ContadorAtrasme();
        Check = 1;

        // The scan stops at the first selected message, because one is enough to decide the mode.
        for (int i=0;i<=estructuraconversacion.size()-1;i++){
           if (estructuraconversacion.get(i).getEnviar()==3) {
               Check = 2;
               bappbel.BtnHablar1.setVisibility(View.INVISIBLE);
               bappbel.BtnHablar2.setVisibility(View.INVISIBLE);
               bappbel.opcionesO.setVisibility(View.INVISIBLE);
               bappbel.opciones.setVisibility(View.INVISIBLE);
               bappbel.compartir.setVisible(true);
               bappbel.limpiar.setVisible(false);
               ContadorAtras();
               break;
           }
        }

    }

    private void ContadorAtras(){
        Bappbel bappbel = (Bappbel) context;
        bappbel.ContadorAtras = bappbel.ContadorAtras+5;
    }
    private void ContadorAtrasme(){
        Bappbel bappbel = (Bappbel) context;
        bappbel.ContadorAtras = bappbel.ContadorAtras-5;
    }

    private void Usuario1(final int position) {

        Bappbel bappbel = (Bappbel) context;
        // The message's translation is replayed along with its id; Usuario2 sends the same fields.
        bappbel.Repetir(estructuraconversacion.get(position).getTraduccion(), estructuraconversacion.get(position).getId());

    }

    private void Usuario2(final int position) {

        Bappbel bappbel = (Bappbel) context;
        bappbel.Repetir(estructuraconversacion.get(position).getTraduccion(), estructuraconversacion.get(position).getId());
    }


    @Override
    public int getItemCount() {
        // Unlike AdapterSitios, a null list is not guarded here and would throw.
        return estructuraconversacion.size();
    }

    static class ConversacionViewHolder extends RecyclerView.ViewHolder {

        final TextView Tv_interpretacion;
        final TextView Tv_traduccion;
        final ImageView Reproducir;
        final RelativeLayout itemselect;

        ConversacionViewHolder(@NonNull View itemView) {
            super(itemView);

            Tv_interpretacion = itemView.findViewById(R.id.interpretacion);
            Tv_traduccion = itemView.findViewById(R.id.traduccion);
            Reproducir = itemView.findViewById(R.id.Reproducir);
            itemselect = itemView.findViewById(R.id.itemselect);

        }

    }

}

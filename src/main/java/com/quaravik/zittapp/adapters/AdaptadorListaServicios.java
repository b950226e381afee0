/*
 * Shows a company's services as rows with name, description, duration and price, tinting the price
 * box with a colour given by the caller. Row clicks go through the adapter to one outside
 * listener. obtenerHora turns the stored duration into text such as "1h 30min".
 */
package com.quaravik.zittapp.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaravik.zittapp.R;
import com.quaravik.zittapp.models.ModeloServicio;
import com.quaravik.zittapp.utils.CambiarColores;

import java.util.ArrayList;
import java.util.Locale;

public class AdaptadorListaServicios extends RecyclerView.Adapter<AdaptadorListaServicios.ListaServiciosViewHolder> implements View.OnClickListener{

    private View.OnClickListener listener;

    private ArrayList<ModeloServicio> datos;
    private String color;
    private Activity mActivity;
    /**
     * The colour string and the activity are kept for every bind, and the list is held by
     * reference rather than copied.
     */
    public AdaptadorListaServicios(ArrayList<ModeloServicio> m, String color, Activity a){
        datos = m;
        this.color = color;
        mActivity = a;
    }

    @Override
    public ListaServiciosViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.servicio_empresa_item_layout, viewGroup, false);

        // Every row sends its clicks to the adapter's onClick, which forwards them only once a
        // listener has been set.
        itemView.setOnClickListener(this);
        return new ListaServiciosViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ListaServiciosViewHolder viewHolder, int pos) {
        ModeloServicio item = datos.get(pos);
        viewHolder.bindTitular(item, color, mActivity);
    }

    @Override
    public int getItemCount() {
        return datos.size();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener=listener;
    }

    @Override
    public void onClick(View view) {
        if (listener!=null){
            listener.onClick(view);
        }
    }



    public static class ListaServiciosViewHolder extends RecyclerView.ViewHolder {
        private TextView nombre;
        private TextView descripcion;
        private TextView duracion;
        private TextView precio;
        private RelativeLayout cuadroPrecio;

        public ListaServiciosViewHolder(View itemView) {
            super(itemView);

            nombre = (TextView) itemView.findViewById(R.id.nombreServicio);
            descripcion = (TextView) itemView.findViewById(R.id.descServicio);
            duracion = (TextView) itemView.findViewById(R.id.durServicio);
            precio = (TextView) itemView.findViewById(R.id.precioServicio);
            cuadroPrecio = (RelativeLayout) itemView.findViewById(R.id.cuadroPrecio);
        }

        public void bindTitular(ModeloServicio e, String color, Activity activity) {
            String hora;
            String codeLanguage = Locale.getDefault().getLanguage();
            
            hora = obtenerHora(e.getDuracion());

            // The English name is used only on non-Spanish devices and only when it is not empty;
            // otherwise the Spanish name shows. The description below follows the same rule.
            if(codeLanguage.equals("es") || e.getNombreE().isEmpty()) {
                nombre.setText(e.getNombre());
            } else {
                nombre.setText(e.getNombreE());
            }

            if(codeLanguage.equals("es") || e.getDescripcionE().isEmpty()) {
                descripcion.setText(e.getDescripcion());
            } else {
                descripcion.setText(e.getDescripcionE());
            }
            duracion.setText(hora);

            CambiarColores cc = new CambiarColores(activity);
            // Only the exact text "0" counts as free, so "0.00" would still show a price.
            // INVISIBLE hides the price box but keeps its space in the row.
            if(e.getPrecio().equals("0")) {
                cuadroPrecio.setVisibility(View.INVISIBLE);
            } else {
                // VISIBLE is set again because a holder that showed a free service may be reused
                // for a paid one.
                cuadroPrecio.setVisibility(View.VISIBLE);
                // The stored price is shown as it is, followed by " €", and the box is tinted with
                // the adapter's colour.
                precio.setText(e.getPrecio() + " €");
                cc.cambiarColorBoton(color, cuadroPrecio);
            }
        }

        // La duración llega en bloques de 15 minutos
        public static String obtenerHora(String duracion){
            // Throws NumberFormatException if the text is not an integer. Example: "7" gives hora
            // 1 and minuto 3, so "1h 45min". "2" gives "30min". "4" gives "1h " with a trailing
            // space. "0" gives an empty string.
            int dura = Integer.valueOf(duracion);

            int hora = dura / 4;
            int minuto = dura % 4;

            String minutosTexto = "";
            String horaTexto;

            if(minuto == 0) minutosTexto = "";
            if(minuto == 1) minutosTexto = "15min";
            if(minuto == 2) minutosTexto = "30min";
            if(minuto == 3) minutosTexto = "45min";
            // Under an hour, only the minutes part is returned.
            if (hora == 0) {
                horaTexto = minutosTexto;
            } else {
                horaTexto = hora + "h " + minutosTexto;
            }


            return horaTexto;
        }

    }
}

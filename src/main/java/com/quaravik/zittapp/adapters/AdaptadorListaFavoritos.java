/*
 * Shows a list of companies as rows with name, town, category, a heart icon and a logo, and lets
 * the list be reshaped in place with item animations. The adapter keeps the caller's list by
 * reference and changes it directly through removeItem, addItem and moveItem. Each of these calls
 * sends the matching RecyclerView notification, so the view stays in step with the data. Every
 * holder receives the adapter's single bitmap map, so a logo downloaded for one row is reused by
 * any later row showing the same logo name. Row clicks pass through the adapter to one listener
 * set from outside.
 */
package com.quaravik.zittapp.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.zittapp.R;
import com.quaravik.zittapp.models.ModeloEmpresa;
import com.quaravik.zittapp.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdaptadorListaFavoritos extends RecyclerView.Adapter<AdaptadorListaFavoritos.ListaFavoritosViewHolder> implements View.OnClickListener {

    private Activity mActivity;
    private View.OnClickListener listener;
    /**
     * Shared by reference with every holder this adapter creates. It is keyed by logo file name,
     * grows with each distinct logo downloaded, and nothing in this adapter ever removes an entry.
     */
    private Map<String,Bitmap> mCache = new HashMap<>();

    private ArrayList<ModeloEmpresa> datos;

    public AdaptadorListaFavoritos(Activity act, ArrayList<ModeloEmpresa> m){
        datos = m;
        mActivity = act;
    }

    @Override
    public ListaFavoritosViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.favoritos_item_layout, viewGroup, false);

        // Each row sends its clicks to the adapter's onClick. The view passed on is the row
        // itself, so a receiver can map it back to a position.
        itemView.setOnClickListener(this);
        return new ListaFavoritosViewHolder(mCache, itemView);
    }

    @Override
    public void onBindViewHolder(ListaFavoritosViewHolder viewHolder, int pos) {
        ModeloEmpresa item = datos.get(pos);
        viewHolder.bindTitular(mActivity, item);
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
        // Clicks that arrive before setOnClickListener has been called are dropped.
        if (listener!=null){
            listener.onClick(view);
        }
    }

    /**
     * Makes datos match models in three passes, matching items with ModeloEmpresa's equals through
     * contains and indexOf. Example: with datos [A,B,C] and models [C,A,D], the removal pass drops
     * B, giving [A,C]. The addition pass inserts D at index 2, giving [A,C,D]. The move pass
     * shifts A from index 0 to 1, giving [C,A,D].
     */
    public void animateTo(ArrayList<ModeloEmpresa> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(ArrayList<ModeloEmpresa> newModels) {
        // Walks backwards so that removing index i does not shift the items still to be visited.
        for (int i = datos.size() - 1; i >= 0; i--) {
            final ModeloEmpresa model = datos.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(ArrayList<ModeloEmpresa> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final ModeloEmpresa model = newModels.get(i);
            if (!datos.contains(model)) {
                // Inserts at the index the model has in the new list; any items still out of order
                // are put right by the move pass that follows.
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(ArrayList<ModeloEmpresa> newModels) {
        // Goes from the last target position back to the first, moving each model found at another
        // index in datos to its target index.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final ModeloEmpresa model = newModels.get(toPosition);
            final int fromPosition = datos.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public ModeloEmpresa removeItem(int position) {
        final ModeloEmpresa model = datos.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, ModeloEmpresa model) {
        datos.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        // The model is put back at toPosition of the already shortened list, which matches how
        // notifyItemMoved reads the two positions.
        final ModeloEmpresa model = datos.remove(fromPosition);
        datos.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }


    public static class ListaFavoritosViewHolder extends RecyclerView.ViewHolder {
        private Map<String,Bitmap> mCache = new HashMap<>();
        private TextView nombre;
        private TextView localidad;
        private TextView categoria;
        /**
         * Rewritten on every bind, so after recycling it holds the logo name of the row bound most
         * recently.
         */
        private String logoEmpresa;
        private ImageView logo;
        private ImageView corazon;

        public ListaFavoritosViewHolder(Map<String,Bitmap> cache, View itemView) {
            super(itemView);

            nombre = (TextView) itemView.findViewById(R.id.nombreEmp);
            localidad = (TextView) itemView.findViewById(R.id.ciudadEmp);
            categoria = (TextView) itemView.findViewById(R.id.actividadEmp);
            logo = (ImageView) itemView.findViewById(R.id.fotoEmp);
            corazon = (ImageView) itemView.findViewById(R.id.corazon);
            mCache = cache;
        }

        public void bindTitular(final Activity mActivity, final ModeloEmpresa e) {
            // Spanish devices get the Spanish category; every other language gets the one from
            // getCategoriaE, with no fallback.
            String codeLanguage = Locale.getDefault().getLanguage();

            nombre.setText(e.getNombre());
            localidad.setText(e.getLocalidad());
            if(codeLanguage.equals("es")) {
                categoria.setText(e.getCategoria());
            } else {
                categoria.setText(e.getCategoriaE());
            }

            logoEmpresa = e.getLogo();

            // A null flag and "1" both show ic_corazon_r; any other value shows
            // ic_corazon_b_lleno.
            if(e.getFavorito() == null){
                corazon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_corazon_r));
            } else {
                if (e.getFavorito().equals("1")) {
                    corazon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_corazon_r));
                } else {
                    corazon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_corazon_b_lleno));
                }
            }

            // The placeholder is set first, so a recycled holder does not keep the previous row's
            // logo while a download runs or when the name has no .jpg.
            logo.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_foto_ptc));
            if (logoEmpresa.contains(".jpg")) {
                // A missing key starts a download. Each bind of a logo that is not yet cached
                // starts its own request, even if one for the same name is already running.
                if (mCache.isEmpty() || !mCache.containsKey(logoEmpresa)) {
                    String url = "https://appointments.example/clientes/logos/" + logoEmpresa;

                    ImageUtils iUtils = new ImageUtils();
                    iUtils.setImageFromURL(mActivity, url, new ImageUtils.ImageResponse() {
                        @Override
                        public void onComplete(Bitmap b) {
                            if (b != null) {
                                // The bitmap is cached under this company's logo, and shown only
                                // if the holder has not been rebound to another row meanwhile.
                                if (e.getLogo().equals(logoEmpresa))
                                    logo.setImageBitmap(b);
                                mCache.put(e.getLogo(), b);
                            }
                        }
                    });

                } else {
                    // A cached bitmap is shown at once, without any request.
                    logo.setImageBitmap(mCache.get(logoEmpresa));
                }
            }

        }
    }
}

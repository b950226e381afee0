/*
 * Applies a named color scheme or background texture to Android views, resolving the names against
 * app resources through the Activity passed at construction. Each public color method first turns
 * the name into a color with buscarColor and then paints its own set of widgets. cambiarTextura
 * swaps an ImageView's drawable instead. Names are matched exactly and case-sensitively, and a
 * null name throws NullPointerException.
 */
package com.quaravik.zittapp.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quaravik.zittapp.R;

public class CambiarColores {

    // Clase para modificar colores de la aplicación.

    private Activity mActivity = null;

    public CambiarColores(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Picks one of six drawables by exact name. Any other value leaves the image as it was, since
     * no branch runs.
     */
    public void cambiarTextura(String textura, ImageView contenedor){
        if (textura.equals("textura1")) {
            contenedor.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.textura1));
        }
        if (textura.equals("textura2")) {
            contenedor.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.textura2));
        }
        if (textura.equals("textura3")) {
            contenedor.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.textura3));
        }
        if (textura.equals("textura4")) {
            contenedor.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.textura4));
        }
        if (textura.equals("textura5")) {
            contenedor.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.textura5));
        }
        if (textura.equals("textura6")) {
            contenedor.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.textura6));
        }
    }

    public void cambiarColores(String color, Toolbar toolbar){
        int colorEscogido = buscarColor(color);
        toolbar.setBackgroundColor(colorEscogido);
    }

    /**
     * The chosen color is used for unselected tab text and for the indicator, while selected tab
     * text is black, because setTabTextColors takes the normal color first and the selected one
     * second.
     */
    public void cambiarColores(String color, Toolbar toolbar, TabLayout tabLayout){
        int colorEscogido = buscarColor(color);
        toolbar.setBackgroundColor(colorEscogido);
        tabLayout.setTabTextColors(colorEscogido, mActivity.getResources().getColor(android.R.color.black));
        tabLayout.setSelectedTabIndicatorColor(colorEscogido);
    }

    /**
     * Colors the tabs as above, plus the collapsing layout, its content scrim and its status-bar
     * scrim, all in the chosen color.
     */
    public void cambiarColores(String color, Toolbar toolbar, TabLayout tabLayout, CollapsingToolbarLayout collapse){
        int colorEscogido = buscarColor(color);
        tabLayout.setTabTextColors(colorEscogido, mActivity.getResources().getColor(android.R.color.black));
        tabLayout.setSelectedTabIndicatorColor(colorEscogido);
        collapse.setBackgroundColor(colorEscogido);
        collapse.setContentScrimColor(colorEscogido);
        collapse.setStatusBarScrimColor(colorEscogido);
    }

    public void cambiarColorBoton(String color, RelativeLayout r){
        int colorEscogido = buscarColor(color);
        // Multiplying by black zeroes each RGB channel before the chosen color is added. Every
        // pixel of the background therefore takes exactly that color, while its alpha, and so its
        // shape, is kept.
        ColorFilter filter = new LightingColorFilter(Color.BLACK, colorEscogido);
        r.getBackground().setColorFilter(filter);
    }

    private int buscarColor(String color){

        // Default returned when the name matches none of the five below, for example "rojo" yields
        // colorPrimary.
        int colorEscogido = mActivity.getResources().getColor(R.color.colorPrimary);

        if(color.equals("verde")) {
            colorEscogido = mActivity.getResources().getColor(R.color.verdePrimary);
        }
        if(color.equals("azul")) {
            colorEscogido = mActivity.getResources().getColor(R.color.azulPrimary);
        }
        if(color.equals("rosa")) {
            colorEscogido = mActivity.getResources().getColor(R.color.rosaPrimary);
        }
        if(color.equals("violeta")) {
            colorEscogido = mActivity.getResources().getColor(R.color.violetaPrimary);
        }
        if(color.equals("gris")) {
            colorEscogido = mActivity.getResources().getColor(R.color.grisPrimary);
        }

        return colorEscogido;
    }
}

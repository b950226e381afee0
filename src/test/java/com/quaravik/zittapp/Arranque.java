/*
 * Starts the booking server, finds the launcher activity by matching the manifest text with a
 * regex, and launches it under Robolectric with native graphics. It then prints the visible texts
 * of its window depth-first and renders the window into a 1080×1920 PNG. It runs as a JUnit method
 * but asserts nothing; its output is what it prints and the image file.
 */
package com.quaravik.zittapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import servidor.ServidorReservas;

/**
 * El arranque de la app (README): hace la parte del sistema. Arranca el servidor stand-in, lanza
 * bajo Robolectric la actividad que el manifest declara como launcher, escribe los textos de la
 * pantalla y guarda una imagen en target/arranque.png. No es un test: surefire lo excluye.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        ServidorReservas.iniciar();
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        // The match depends on exact layout. The activity name must start with a dot and be the
        // only attribute, followed directly by an intent-filter with MAIN and then LAUNCHER, with
        // only whitespace between. Any other order or extra attribute does not match.
        Matcher m = Pattern.compile("<activity android:name=\"\\.(\\w+)\">\\s*<intent-filter>\\s*"
                + "<action android:name=\"android.intent.action.MAIN\" />\\s*"
                + "<category android:name=\"android.intent.category.LAUNCHER\" />").matcher(manifest);
        // The boolean result is ignored. With no match, group(1) on the next line throws
        // IllegalStateException.
        m.find();
        // group(1) is the simple class name after the dot, which is prefixed with the app package.
        // asSubclass throws if the class is not an Activity.
        Class<? extends Activity> launcher = Class.forName("com.quaravik.zittapp." + m.group(1)).asSubclass(Activity.class);
        Activity actividad = Robolectric.buildActivity(launcher).setup().get();

        View raiz = actividad.getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName() + " ==");
        imprimirTextos(raiz);
        // EXACTLY specs force the window to the bitmap size, so layout and drawing fill the
        // 1080×1920 ARGB_8888 bitmap (1080·1920·4 = 8,294,400 bytes).
        raiz.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        raiz.layout(0, 0, 1080, 1920);
        Bitmap imagen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        File png = new File("target/arranque.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Imagen de la pantalla: " + png.getAbsolutePath());
    }

    private static void imprimirTextos(View v) {
        // A TextView that is not VISIBLE is skipped. A hidden ViewGroup is still descended into,
        // so visible children under a hidden parent are printed. An empty text prints the hint in
        // brackets, or "[null]" when there is no hint.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            TextView t = (TextView) v;
            System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}

/*
 * Starts MainActivity under Robolectric and prints either the class of the first activity it
 * launched with an explicit component or, if none, the URL its WebView loaded.
 */
package br.com.obronix.pdv;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Inicia o app como o launcher faz (MainActivity sob o Robolectric) e mostra o que abriu.
 * Com -Durl=..., grava antes esse endereço nas preferências iuji_pdv/url.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() {
        // Without the property nothing is written, so the run uses whatever the preferences
        // already hold.
        String url = System.getProperty("url");
        if (url != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("iuji_pdv", Context.MODE_PRIVATE)
                    .edit().putString("url", url).commit();
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Intents with no component are skipped until one names an activity or the queue runs out.
        Intent aberta = shadowOf(a).getNextStartedActivity();
        while (aberta != null && aberta.getComponent() == null) aberta = shadowOf(a).getNextStartedActivity();
        if (aberta != null) {
            System.out.println("Atividade iniciada: " + aberta.getComponent().getClassName());
        } else {
            ViewGroup conteudo = a.findViewById(android.R.id.content);
            // Assumes the WebView is the first child of the content root's first child.
            WebView web = (WebView) ((ViewGroup) conteudo.getChildAt(0)).getChildAt(0);
            System.out.println("URL carregada: " + shadowOf(web).getLastLoadedUrl());
        }
    }
}

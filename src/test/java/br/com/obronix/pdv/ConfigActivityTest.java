/*
 * Robolectric tests that drive ConfigActivity only through its views: they locate the first
 * EditText and the buttons by their label inside the root layout, act on them, then check the
 * "url" key in the "iuji_pdv" preferences, the activity's result code and whether it is finishing.
 * The helpers rely on the content view's first child being a ViewGroup that holds the field and
 * buttons as direct children.
 */
package br.com.obronix.pdv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * Same preferences file and key that the activity writes, so assertions see exactly what it
     * saved; the tests assume no "url" is stored unless a test puts one there itself.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("iuji_pdv", Context.MODE_PRIVATE);

    /**
     * The root is the first child of android.R.id.content; a cast failure here means the layout is
     * no longer a single ViewGroup container.
     */
    private static ViewGroup raiz(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static EditText campo(Activity a) {
        ViewGroup r = raiz(a);
        // Only direct children are searched and the first EditText wins; a null result makes the
        // callers fail with a NullPointerException.
        for (int i = 0; i < r.getChildCount(); i++) if (r.getChildAt(i) instanceof EditText) return (EditText) r.getChildAt(i);
        return null;
    }

    private static void clicar(Activity a, String texto) {
        ViewGroup r = raiz(a);
        for (int i = 0; i < r.getChildCount(); i++) {
            View v = r.getChildAt(i);
            // Labels are compared exactly, case included, and only the first matching button is
            // clicked.
            if (v instanceof Button && texto.equals(((Button) v).getText().toString())) { v.performClick(); return; }
        }
        fail("botão " + texto);
    }

    @Test
    public void salvarComHttpGravaEFecha() {
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // The surrounding spaces check that the saved address is trimmed, as the next assertion
        // expects.
        campo(a).setText("  https://loja.example/pdv?k=abc ");
        clicar(a, "Salvar e abrir");
        assertEquals("https://loja.example/pdv?k=abc", prefs.getString("url", null));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void salvarSemHttpOuVazioAvisaENaoGrava() {
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // The same activity is reused for both inputs, so the second pass also proves the first
        // rejection left it open.
        for (String texto : new String[]{"loja.example/pdv", ""}) {
            campo(a).setText(texto);
            clicar(a, "Salvar e abrir");
            assertEquals("O endereço deve começar com http:// ou https://", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(prefs.contains("url"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void restaurarPadraoECancelar() {
        prefs.edit().putString("url", "http://192.168.0.10:8787").commit();
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals("http://192.168.0.10:8787", campo(a).getText().toString());
        // Restoring removes the key instead of storing the default, and the field then shows the
        // R.string.iuji_url resource.
        clicar(a, "Restaurar endereço padrão");
        assertFalse(prefs.contains("url"));
        assertEquals(a.getString(R.string.iuji_url), campo(a).getText().toString());
        assertFalse(a.isFinishing());

        // The edited text must be discarded on cancel, leaving preferences without "url".
        campo(a).setText("https://outra.example");
        clicar(a, "Cancelar");
        assertTrue(a.isFinishing());
        assertFalse(prefs.contains("url"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}

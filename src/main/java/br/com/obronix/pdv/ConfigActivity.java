/*
 * Shows an address editor built in code, with no XML layout, for the system URL that MainActivity
 * loads. The value is kept under the "url" key of the private "iuji_pdv" preferences, which
 * MainActivity.currentUrl reads, so the file name and key must match there. The field starts with
 * the saved address or, if there is none, the APK's default link. Saving checks the scheme, stores
 * the address and finishes with RESULT_OK. Restoring only removes the saved key, and cancelling
 * just finishes.
 */
package br.com.obronix.pdv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ConfigActivity extends Activity {

    /**
     * Address field, read and rewritten by the button listeners after onCreate returns.
     */
    private EditText ed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#00a335"));

        // 18 dp in pixels. At density 2.0 this is 36 px, and the title gets half of it (18 px)
        // below.
        int pad = Math.round(18 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView titulo = new TextView(this);
        titulo.setText("Endereço do IUJI PDV (sistema online)");
        titulo.setTextSize(18);
        titulo.setTextColor(Color.parseColor("#1b1b1b"));
        titulo.setPadding(0, 0, 0, pad / 2);
        root.addView(titulo);

        TextView dica = new TextView(this);
        dica.setText("Cole o link do sistema (o link com a chave, começando com https://). Use o link local (ex.: http://192.168.0.10:8787) só se o celular estiver no mesmo Wi-Fi da loja.");
        dica.setTextSize(13);
        dica.setTextColor(Color.parseColor("#555555"));
        root.addView(dica);

        ed = new EditText(this);
        ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ed.setSingleLine(true);
        ed.setTextSize(15);

        SharedPreferences p = getSharedPreferences("iuji_pdv", MODE_PRIVATE);
        String atual = p.getString("url", "");
        // A blank or whitespace-only saved value counts as unset. If the resource can't be read,
        // the field starts empty.
        if (atual == null || atual.trim().isEmpty()) {
            try { atual = getString(R.string.iuji_url); } catch (Exception e) { atual = ""; }
        }
        ed.setText(atual);
        // Puts the cursor at the end of the prefilled text, so the user can edit from there.
        ed.setSelection(ed.getText().length());
        root.addView(ed);

        Button salvar = new Button(this);
        salvar.setText("Salvar e abrir");
        salvar.setOnClickListener(v -> {
            String url = ed.getText().toString().trim();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                Toast.makeText(this, "O endereço deve começar com http:// ou https://", Toast.LENGTH_LONG).show();
                return;
            }
            // apply() writes in the background. The RESULT_OK lets the caller reload, and its
            // currentUrl then reads this value.
            getSharedPreferences("iuji_pdv", MODE_PRIVATE).edit().putString("url", url).apply();
            setResult(RESULT_OK);
            finish();
        });
        root.addView(salvar);

        Button restaurar = new Button(this);
        restaurar.setText("Restaurar endereço padrão");
        restaurar.setOnClickListener(v -> {
            // Removing the key, rather than storing the default, makes currentUrl fall back to the
            // embedded link. This takes effect at once, even if the user then taps Cancelar.
            getSharedPreferences("iuji_pdv", MODE_PRIVATE).edit().remove("url").apply();
            String padrao;
            try { padrao = getString(R.string.iuji_url); } catch (Exception e) { padrao = ""; }
            ed.setText(padrao);
            ed.setSelection(ed.getText().length());
        });
        root.addView(restaurar);

        Button cancelar = new Button(this);
        cancelar.setText("Cancelar");
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        cancelar.setOnClickListener(v -> finish());
        root.addView(cancelar);

        setContentView(root);
    }
}

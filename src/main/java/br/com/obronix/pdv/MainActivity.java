/*
 * Hosts the web system in a WebView that fills a code-built FrameLayout. At start, currentUrl
 * combines the saved address with the embedded link; the result is loaded or, if empty,
 * ConfigActivity opens, and any return from it reloads. Navigations pass through handleUrl, which
 * keeps http(s) in the WebView and sends selected schemes to other apps. A failed main-frame load
 * shows one dialog until a page finishes. HTML5 full-screen video swaps the WebView for the
 * player's view, and file inputs round-trip through onActivityResult. The back key first leaves
 * video, then steps back through web history, and only then closes the activity.
 */
package br.com.obronix.pdv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * Casca WebView do IUJI PDV: abre o sistema online dentro de uma tela Android,
 * com suporte a upload de arquivo, vídeo em tela cheia e atalhos para WhatsApp,
 * ligação e e-mail.
 */
public class MainActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the file picker's result from the address
     * screen's.
     */
    private static final int FILE_REQ = 4107;
    private static final int CONFIG_REQ = 4108;
    /**
     * Code for the notification permission request. Whether the permission was granted is read
     * later by IujiNotify.canNotify.
     */
    private static final int NOTIF_REQ = 4109;

    /**
     * Set to null in onDestroy. Methods that may run afterwards check it first.
     */
    private WebView web;
    private SharedPreferences prefs;

    /** Raiz onde o WebView e o player ficam — usada para tela cheia. */
    private FrameLayout rootView;
    /** Vídeo corrente em tela cheia (view recebida do player HTML5). */
    private View customView;
    /**
     * Player callback to inform when the full-screen view goes away. It is held only while
     * customView is set.
     */
    private WebChromeClient.CustomViewCallback customCallback;

    /** Para upload de arquivo (<input type="file"> do WebView). */
    private ValueCallback<Uri[]> pendingFiles;

    /** Evita exibir o diálogo de erro várias vezes em sequência. */
    private boolean erroMostrado = false;

    private String defaultUrl() {
        // Trimmed embedded link, or "" if the resource can't be read.
        try { return getString(R.string.iuji_url).trim(); } catch (Exception e) { return ""; }
    }

    /**
     * URL efetiva do sistema: o endereço salvo no aparelho ou, sem ele, o link
     * embutido no APK (R.string.iuji_url). Se o link embutido tem chave (?k=) e o
     * endereço salvo não tem, a chave é acrescentada quando o host é o mesmo (ou
     * o link embutido não tem host).
     */
    private String currentUrl() {
        String encravada = defaultUrl();
        String salva = prefs.getString("url", "");    // endereço configurado pelo usuário
        // A blank saved value counts as unset, like in ConfigActivity.
        String base  = (salva == null || salva.trim().isEmpty()) ? encravada : salva.trim();
        String chaveCorreta = chaveDoLink(encravada);  // chave do link embutido no APK
        if (chaveCorreta.isEmpty()) return base;       // link embutido sem chave: usa o base
        if (temChave(base)) return base;               // já tem chave: mantém
        String hostEncravada = hostDoLink(encravada);
        String hostBase = hostDoLink(base);
        if (!hostEncravada.isEmpty() && !hostEncravada.equalsIgnoreCase(hostBase)) return base; // host diferente: sem chave
        return comChave(base, chaveCorreta);           // mesmo host + chave embutida
    }

    /** Extrai o valor do parâmetro ?k= (a chave) do link, ou "" se não houver. */
    private String chaveDoLink(String url) {
        if (url == null) return "";
        // getQueryParameter returns the decoded value. It throws on opaque URIs like "mailto:x",
        // and the catch turns that into "".
        try { Uri u = Uri.parse(url); String k = u.getQueryParameter("k"); return k != null ? k.trim() : ""; }
        catch (Exception e) { return ""; }
    }

    /** True se o link já carrega a chave (?k=...). */
    private boolean temChave(String url) {
        return !chaveDoLink(url).isEmpty();
    }

    /** Host (='loja.example' ou '203.0.113.4') do link. "" se não houver. */
    private String hostDoLink(String url) {
        // A null or unparsable link ends in the catch and yields "".
        try { String h = Uri.parse(url).getHost(); return h != null ? h : ""; }
        catch (Exception e) { return ""; }
    }

    private String comChave(String url, String chave) {
        if (url == null || url.isEmpty()) return url;
        if (chave == null || chave.isEmpty()) return url;     // sem chave definida: não toca
        String sep = url.contains("?") ? "&" : "?";
        return url + sep + "k=" + Uri.encode(chave);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before currentUrl, which the dialog, onActivityResult and the final load all
        // call.
        prefs = getSharedPreferences("iuji_pdv", MODE_PRIVATE);

        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#00a335"));
        w.setNavigationBarColor(Color.WHITE);

        // Container raiz: WebView + view de vídeo em tela cheia.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.WHITE);
        // Kept so the full-screen video view can be added above and removed from the same
        // container.
        rootView = root;

        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);                            // localStorage
        s.setDatabaseEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);                      // tudo no mesmo WebView
        s.setLoadsImagesAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(false);            // vídeo/áudio sem gesto
        s.setAllowFileAccess(false);                             // não navega em file://
        s.setAllowContentAccess(true);                           // permite content://
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Identifica o app no user agent.
        s.setUserAgentString(s.getUserAgentString() + " IUJI-PDV-Android/0.1");
        web.setBackgroundColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= 26) {
            web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }

        // Ponte para notificações nativas, acessível no JavaScript como IujiNative.
        web.addJavascriptInterface(new IujiNotify(this), "IujiNative");
        // Asked once per activity creation, and only on API 33 and above.
        pedirPermissaoNotificacoes();

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        // Drops cookies that have no expiry each time the activity is created, while persistent
        // cookies stay. flush writes the cookie store to disk.
        try { cm.removeSessionCookies(null); } catch (Exception ignored) {}
        cm.flush();

        // Both overloads go through handleUrl. The String one serves older WebView versions.
        // Returning false lets the WebView load the URL, and true cancels it.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Re-arms the error dialog after any finished page, so a later failure can be
                // reported again.
                erroMostrado = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Erro só no frame principal — não interrompe scripts/recursos da página.
                if (request != null && request.isForMainFrame() && !erroMostrado) {
                    erroMostrado = true;
                    String msg = "Não foi possível abrir o sistema agora.\n\n"
                            + currentUrl()
                            + "\n\nVerifique a internet do aparelho ou configure o endereço do sistema.";
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("IUJI PDV")
                            .setMessage(msg)
                            .setPositiveButton("Tentar novamente", (d, i) -> web.loadUrl(currentUrl()))
                            .setNeutralButton("Configurar endereço", (d, i) -> startActivityForResult(new Intent(MainActivity.this, ConfigActivity.class), CONFIG_REQ))
                            .setNegativeButton("Fechar", (d, i) -> finish())
                            .show();
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            /** Vídeo HTML5 → cobre a tela inteira. */
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one full-screen view at a time. A second one is refused by telling its
                // callback straight away that it was hidden.
                if (customView != null) {
                    try { callback.onCustomViewHidden(); } catch (Exception ignored) {}
                    return;
                }
                customView = view;
                customCallback = callback;
                // The WebView is hidden and the system bars are removed before the player view is
                // added on top of the root.
                if (web != null) web.setVisibility(View.GONE);
                telaCheiaAndroid(true);
                if (rootView != null) {
                    rootView.addView(view, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }

            @Override
            public void onHideCustomView() {
                sairCustomView();
            }

            /**
             * <input type="file"> na página.
             * Abre o seletor nativo e devolve o resultado ao WebView.
             */
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Answers a still-pending earlier request with null, so that page doesn't wait
                // forever before its callback is replaced.
                if (pendingFiles != null) {
                    try { pendingFiles.onReceiveValue(null); } catch (Exception ignored) {}
                }
                pendingFiles = filePathCallback;
                try {
                    // createIntent builds a picker from the input's accept types and its
                    // multiple-selection flag.
                    Intent intent = fileChooserParams.createIntent();
                    startActivityForResult(intent, FILE_REQ);
                    return true;
                } catch (Exception e) {
                    // Returning false after clearing the callback tells the WebView no picker was
                    // opened.
                    pendingFiles = null;
                    return false;
                }
            }
        });

        String url = currentUrl();
        // An empty address can only be fixed on the config screen, and its result triggers the
        // first load.
        if (url.isEmpty()) {
            startActivityForResult(new Intent(this, ConfigActivity.class), CONFIG_REQ);
        } else {
            web.loadUrl(url);
        }
    }

    /** Android 13+: pede a permissão de notificações, se ainda não concedida. */
    private void pedirPermissaoNotificacoes() {
        try {
            if (Build.VERSION.SDK_INT < 33) return;
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return;
            // The result isn't handled here. canNotify checks the grant each time it is called.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIF_REQ);
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("deprecation")
    private void telaCheiaAndroid(boolean cheia) {
        Window w = getWindow();
        View dv = w.getDecorView();
        if (cheia) {
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            dv.setSystemUiVisibility(flags);
        } else {
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            w.setStatusBarColor(Color.parseColor("#00a335"));
            w.setNavigationBarColor(Color.WHITE);
        }
    }

    /**
     * Safe to repeat: it returns early once customView is null. It is called from
     * onHideCustomView, the back key and onDestroy. The callback is told last, after the WebView
     * and system bars are restored.
     */
    private void sairCustomView() {
        if (customView == null) return;
        try {
            if (rootView != null) rootView.removeView(customView);
        } catch (Exception ignored) {}
        customView = null;
        if (web != null) web.setVisibility(View.VISIBLE);
        telaCheiaAndroid(false);
        if (customCallback != null) {
            try { customCallback.onCustomViewHidden(); } catch (Exception ignored) {}
            customCallback = null;
        }
    }

    /**
     * Links http(s) ficam no WebView, exceto .apk, que sai via Intent. Links de
     * WhatsApp, ligação, e-mail, SMS, intent e mapa abrem no app certo; outros
     * esquemas são bloqueados.
     */
    private boolean handleUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        // The scheme and path are lowercased, so "FILE.APK" also matches the check below.
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();

        if (scheme.equals("http") || scheme.equals("https")) {
            // Package links go to whatever app handles ACTION_VIEW for them. Returning true stops
            // the WebView from loading the file itself.
            if (path.endsWith(".apk")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Toast.makeText(this, "Não foi possível abrir o link.", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            return false;
        }
        if (scheme.equals("whatsapp")
                || scheme.equals("wa")
                || scheme.equals("tel")
                || scheme.equals("mailto")
                || scheme.equals("sms")
                || scheme.equals("geo")
                || scheme.equals("intent")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (scheme.equals("intent")) {
                    // An intent: URI becomes a full Intent. The BROWSABLE category plus the
                    // cleared component and selector limit it to activities that accept links from
                    // browsers, not a component named in the URI.
                    intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                }
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Aplicativo não encontrado para abrir este link.", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "Não foi possível abrir este link.", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Any other scheme, for example file:, is cancelled and opens nothing.
        return true;
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        if (req == FILE_REQ) {
            if (pendingFiles != null) {
                Uri[] results = null;
                // A cancelled picker or missing data leaves results null, which tells the page
                // nothing was chosen.
                if (result == RESULT_OK && data != null) {
                    // ClipData carries a multiple selection and takes precedence over getData.
                    // Picking three files gives an array of three URIs.
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    } else if (data.getData() != null) {
                        results = new Uri[]{data.getData()};
                    }
                }
                try {
                    pendingFiles.onReceiveValue(results);
                } catch (Exception ignored) {}
                // Cleared after every answer, so the next file input starts fresh.
                pendingFiles = null;
            }
            return;
        }
        if (req == CONFIG_REQ) {
            // The result code is ignored: after Cancelar the current address is loaded again too.
            // If it is still empty, nothing loads.
            String u = currentUrl();
            if (!u.isEmpty()) web.loadUrl(u);
            return;
        }
        // Codes this activity didn't send go to the default handling.
        super.onActivityResult(req, result, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu abre a configuração do endereço.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivityForResult(new Intent(this, ConfigActivity.class), CONFIG_REQ);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Order: leave full-screen video, then go back in web history, then close the activity.
        if (customView != null) {
            sairCustomView();
            return;
        }
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView's page processing, such as timers and media, together with the
        // activity.
        if (web != null) web.onResume();
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the activity itself.
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Leaves full-screen video first, so the player callback is answered and the window flags
        // are reset.
        try { sairCustomView(); } catch (Exception ignored) {}
        if (web != null) {
            // The page is replaced with about:blank before destroy. Setting web to null makes the
            // later null checks skip it.
            try { web.loadUrl("about:blank"); web.destroy(); } catch (Exception ignored) {}
            web = null;
        }
        super.onDestroy();
    }
}

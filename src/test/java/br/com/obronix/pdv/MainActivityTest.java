/*
 * Robolectric tests for MainActivity, the screen that hosts the store page in a WebView. Each test
 * seeds the "iuji_pdv" URL, builds the activity, then reaches the WebView, its WebViewClient and
 * WebChromeClient through shadows and calls their callbacks directly. The assertions cover the
 * first load and bridge registration, the detour to ConfigActivity when no address is stored, the
 * main-frame error dialog and its three buttons, routing of links to external apps, file upload
 * results, fullscreen video and back-key handling. Started intents are read from the activity's
 * shadow queue, skipping the permission request.
 */
package br.com.obronix.pdv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LINK = "https://loja.example/pdv";

    /**
     * A null argument leaves the preferences untouched, so the activity starts without an address.
     */
    private MainActivity iniciar(String salvo) {
        if (salvo != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("iuji_pdv", Context.MODE_PRIVATE)
                    .edit().putString("url", salvo).commit();
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Same layout assumption as elsewhere: the WebView is the first child of the content root's
     * first child.
     */
    private static WebView web(Activity a) {
        ViewGroup conteudo = a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) conteudo.getChildAt(0)).getChildAt(0);
    }

    /** Próxima atividade iniciada com componente ou ação VIEW (pula o pedido de permissão). */
    private static Intent proxima(Activity a) {
        Intent i;
        // Returns null once the queue is exhausted, which tests use to assert that nothing was
        // opened.
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && i.getComponent() == null && !Intent.ACTION_VIEW.equals(i.getAction()));
        return i;
    }

    /**
     * Minimal request whose URL is always LINK; only isForMainFrame varies, which is what the
     * error handling looks at.
     */
    private static WebResourceRequest pedido(boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(LINK); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void inicioCarregaLinkSalvoRegistraPontePedePermissao() {
        MainActivity a = iniciar(LINK);
        assertEquals(LINK, shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(shadowOf(web(a)).getJavascriptInterface("IujiNative") instanceof IujiNotify);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void semLinkAbreConfigEVoltaCarregandoOSalvo() {
        MainActivity a = iniciar(null);
        // Nothing is loaded while the settings screen is pending.
        assertNull(shadowOf(web(a)).getLastLoadedUrl());
        Intent config = proxima(a);
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
        // Plays the part of ConfigActivity saving an address; the RESULT_OK delivered next must
        // make MainActivity read and load it.
        a.getSharedPreferences("iuji_pdv", Context.MODE_PRIVATE).edit().putString("url", LINK).commit();
        shadowOf(a).receiveResult(config, Activity.RESULT_OK, null);
        assertEquals(LINK, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void teclaMenuAbreConfig() {
        MainActivity a = iniciar(LINK);
        // onKeyUp must return true to show the menu key was consumed.
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertEquals(ConfigActivity.class.getName(), proxima(a).getComponent().getClassName());
    }

    @Test
    public void erroDoFramePrincipalMostraDialogoUmaVez() {
        MainActivity a = iniciar(LINK);
        WebViewClient c = shadowOf(web(a)).getWebViewClient();
        // An error in a sub-frame must not show any dialog.
        c.onReceivedError(web(a), pedido(false), null);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        c.onReceivedError(web(a), pedido(true), null);
        // A repeated main-frame error while the dialog is up must not add a second one, hence the
        // count of 1.
        c.onReceivedError(web(a), pedido(true), null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Loading about:blank first means the next assertion can only pass if the positive button
        // reloaded LINK.
        web(a).loadUrl("about:blank");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the button click before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LINK, shadowOf(web(a)).getLastLoadedUrl());

        // After onPageFinished, a new main-frame error shows the dialog again, so each button can
        // be tested in turn: neutral opens settings, negative finishes.
        c.onPageFinished(web(a), LINK);
        c.onReceivedError(web(a), pedido(true), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConfigActivity.class.getName(), proxima(a).getComponent().getClassName());

        c.onPageFinished(web(a), LINK);
        c.onReceivedError(web(a), pedido(true), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void roteamentoDeLinks() {
        MainActivity a = iniciar(LINK);
        WebViewClient c = shadowOf(web(a)).getWebViewClient();
        // A plain https link is left to the WebView (false) and starts no activity.
        assertFalse(c.shouldOverrideUrlLoading(web(a), "https://loja.example/vendas"));
        assertNull(proxima(a));

        // The uppercase ".APK" shows the extension match ignores case; phone, mail and
        // custom-scheme links are all handed out as ACTION_VIEW with the link unchanged as data.
        for (String link : new String[]{"https://loja.example/app.APK", "tel:11999990000",
                "mailto:loja@example.com", "whatsapp://send?text=oi"}) {
            assertTrue(c.shouldOverrideUrlLoading(web(a), link));
            Intent i = proxima(a);
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(link, i.getDataString());
        }
        assertTrue(c.shouldOverrideUrlLoading(web(a), "intent://scan/#Intent;scheme=zxing;package=com.example.leitor;end"));
        Intent i = proxima(a);
        assertEquals("com.example.leitor", i.getPackage());
        assertEquals("zxing://scan/", i.getDataString());

        // An ftp link is consumed (true) yet opens nothing.
        assertTrue(c.shouldOverrideUrlLoading(web(a), "ftp://loja.example/x"));
        assertNull(proxima(a));

        // With checkActivities on, starting an activity that nothing resolves throws, so these
        // calls exercise the failure paths; the sms link and the apk link produce different
        // toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(web(a), "sms:11999990000"));
        assertEquals("Aplicativo não encontrado para abrir este link.", ShadowToast.getTextOfLatestToast());
        assertTrue(c.shouldOverrideUrlLoading(web(a), "https://loja.example/app.apk"));
        assertEquals("Não foi possível abrir o link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadDeArquivo() {
        MainActivity a = iniciar(LINK);
        WebChromeClient cc = shadowOf(web(a)).getWebChromeClient();
        // One-slot array so the lambdas can store the result passed to the file callback.
        Uri[][] recebido = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri foto = Uri.parse("content://fotos/1");
        Uri outra = Uri.parse("content://fotos/2");

        assertTrue(cc.onShowFileChooser(web(a), v -> recebido[0] = v, params));
        // Other started intents are skipped until the GET_CONTENT picker built by params appears.
        Intent seletor = shadowOf(a).getNextStartedActivity();
        while (!Intent.ACTION_GET_CONTENT.equals(seletor.getAction())) seletor = shadowOf(a).getNextStartedActivity();
        // A single data URI yields a one-element array.
        shadowOf(a).receiveResult(seletor, Activity.RESULT_OK, new Intent().setData(foto));
        assertArrayEquals(new Uri[]{foto}, recebido[0]);

        assertTrue(cc.onShowFileChooser(web(a), v -> recebido[0] = v, params));
        Intent varias = new Intent();
        // Multiple picks arrive as ClipData with no data URI, and both URIs come back in clip
        // order.
        ClipData clip = ClipData.newRawUri("", foto);
        clip.addItem(new ClipData.Item(outra));
        varias.setClipData(clip);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, varias);
        assertArrayEquals(new Uri[]{foto, outra}, recebido[0]);

        assertTrue(cc.onShowFileChooser(web(a), v -> recebido[0] = v, params));
        // A cancelled picker hands null to the callback rather than an empty array.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(recebido[0]);
    }

    @Test
    public void videoEmTelaCheia() {
        MainActivity a = iniciar(LINK);
        WebChromeClient cc = shadowOf(web(a)).getWebChromeClient();
        // Counts how many times the fullscreen callback is invoked.
        int[] escondido = {0};
        View video = new View(a);
        // The video view is added to the WebView's parent while the WebView is set to GONE.
        cc.onShowCustomView(video, () -> escondido[0]++);
        assertEquals(View.GONE, web(a).getVisibility());
        assertSame(web(a).getParent(), video.getParent());
        // Hiding removes the video, shows the WebView again and invokes the callback once.
        cc.onHideCustomView();
        assertEquals(View.VISIBLE, web(a).getVisibility());
        assertNull(video.getParent());
        assertEquals(1, escondido[0]);

        cc.onShowCustomView(video, () -> escondido[0]++);
        // Back during fullscreen leaves fullscreen instead of closing, which raises the callback
        // count to 2.
        a.onBackPressed();
        assertEquals(View.VISIBLE, web(a).getVisibility());
        assertEquals(2, escondido[0]);
        assertFalse(a.isFinishing());
    }

    @Test
    public void voltarNoHistoricoOuFechar() {
        MainActivity a = iniciar(LINK);
        // When history allows, back calls goBack once and keeps the activity; without history,
        // back finishes it.
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}

/*
 * Tests for the IujiNotify bridge that MainActivity exposes to page scripts: each obtains the
 * registered instance from a real activity and inspects the notifications, channels and sounds
 * recorded by the shadow NotificationManager. They cover which channel a type maps to, trimming
 * and defaults for title and text, and the permission check behind canNotify.
 */
package br.com.obronix.pdv;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IujiNotifyTest {

    /** A ponte como o app a registra no WebView. */
    private static IujiNotify ponte() {
        // A stored URL makes MainActivity load the page rather than open the settings screen, so
        // the bridge is registered before it is fetched.
        RuntimeEnvironment.getApplication().getSharedPreferences("iuji_pdv", Context.MODE_PRIVATE)
                .edit().putString("url", "https://loja.example").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup conteudo = a.findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) conteudo.getChildAt(0)).getChildAt(0);
        // The cast fails if something other than IujiNotify is registered under "IujiNative".
        return (IujiNotify) shadowOf(web).getJavascriptInterface("IujiNative");
    }

    private static NotificationManager mgr() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificaNoCanalDoTipoComSeuSom() {
        // All three arguments carry spaces; the assertions show that title and text are trimmed
        // and that " Venda " still selects the "iuji_venda" channel.
        ponte().notify(" Venda ", " Venda paga ", " R$ 10,00 ");
        List<Notification> todas = shadowOf(mgr()).getAllNotifications();
        assertEquals(1, todas.size());
        Notification n = todas.get(0);
        assertEquals("Venda paga", shadowOf(n).getContentTitle().toString());
        assertEquals("R$ 10,00", shadowOf(n).getContentText().toString());
        assertEquals("iuji_venda", n.getChannelId());
        // The channel sound is the raw resource URI built from the package name and
        // R.raw.iuji_venda.
        assertEquals("android.resource://br.com.obronix.pdv/" + R.raw.iuji_venda,
                mgr().getNotificationChannel("iuji_venda").getSound().toString());
        // A content intent must be set, so tapping the notification does something.
        assertNotNull(n.contentIntent);
    }

    @Test
    public void tipoDesconhecidoVaiAoCanalGeralETituloVazioUsaPadrao() {
        // An unknown type falls back to "iuji_geral", a blank title becomes "IUJI PDV", and a null
        // text is accepted.
        ponte().notify("promocao", "  ", null);
        Notification n = shadowOf(mgr()).getAllNotifications().get(0);
        assertEquals("iuji_geral", n.getChannelId());
        assertEquals("IUJI PDV", shadowOf(n).getContentTitle().toString());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, mgr().getNotificationChannel("iuji_geral").getSound());
    }

    @Test
    public void podeNotificarSoComPermissao() {
        IujiNotify p = ponte();
        // The same bridge object reflects the later grant, so the permission is checked when
        // canNotify runs.
        assertFalse(p.canNotify());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(p.canNotify());
    }
}

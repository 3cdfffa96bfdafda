/*
 * Lets page JavaScript post Android notifications. canNotify reports whether posting is possible,
 * and notify posts one. notify normalises the type and, on API 26 and above, gets or creates one
 * channel per type ("iuji_pagamento", "iuji_venda", "iuji_iniciar", "iuji_fechar", or
 * "iuji_geral"), each carrying its own raw sound. Below API 26 the same sound, vibration and
 * priority are set on each notification instead. Tapping a notification brings MainActivity
 * forward. IDs come from a rolling counter, so recent notifications don't replace one another.
 */
package br.com.obronix.pdv;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

/**
 * Ponte JS → notificação nativa do Android, exposta ao WebView.
 */
public class IujiNotify {

    /**
     * Shared start of every channel id built by nomeCanal.
     */
    private static final String PREFIXO = "iuji_";
    /**
     * Application context, so the bridge, which the WebView keeps, holds no reference to the
     * creating Activity.
     */
    private final Context ctx;
    /**
     * Next notification id. notify wraps it back to 1 after 900000.
     */
    private int seq = 1;

    IujiNotify(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * Matches only exact lowercase types, which notify guarantees by passing the normalised type.
     * A return of 0 means no bundled sound, and callers then use the system default notification
     * sound.
     */
    private static int somDe(String tipo) {
        if ("pagamento".equals(tipo)) {
            return R.raw.iuji_pagamento;
        }
        if ("venda".equals(tipo)) {
            return R.raw.iuji_venda;
        }
        if ("iniciar".equals(tipo)) {
            return R.raw.iuji_iniciar;
        }
        return "fechar".equals(tipo) ? R.raw.iuji_fechar : 0;
    }

    /**
     * Trims and lowercases the type, so " VENDA" gives "iuji_venda". Unknown or null types, such
     * as "estoque", all share "iuji_geral".
     */
    private static String nomeCanal(String tipo) {
        String t = tipo == null ? "" : tipo.trim().toLowerCase();
        return PREFIXO + (t.equals("pagamento") || t.equals("venda") || t.equals("iniciar") || t.equals("fechar") ? t : "geral");
    }

    /**
     * Label the user sees in the system channel settings. Any type outside the four known ones
     * gets the general label.
     */
    private static String rotuloCanal(String tipo) {
        if ("pagamento".equals(tipo)) return "Pagamentos";
        if ("venda".equals(tipo)) return "Vendas";
        if ("iniciar".equals(tipo)) return "Abertura de caixa";
        return "fechar".equals(tipo) ? "Fechamento de caixa" : "Avisos do IUJI PDV";
    }

    /**
     * Below API 26 only the id is needed. On newer versions the channel is created once and
     * afterwards returned as is. Android keeps a channel's sound and importance once it exists, so
     * edits below reach only channels created later.
     */
    private String canal(String tipo) {
        String id = nomeCanal(tipo);
        if (Build.VERSION.SDK_INT < 26) return id;
        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return id;
        if (mgr.getNotificationChannel(id) != null) return id;

        NotificationChannel ch = new NotificationChannel(id, rotuloCanal(tipo), NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Avisos do IUJI PDV: abertura de caixa, vendas pagas e fechamento de caixa.");
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 180, 90, 180});
        ch.setShowBadge(true);
        ch.enableLights(true);

        String pkg = ctx.getPackageName();
        int raw = somDe(tipo);
        // Builds an android.resource URI from the package and resource id, which the channel plays
        // as its sound.
        Uri som = raw != 0 ? Uri.parse("android.resource://" + pkg + "/" + raw) : Settings.System.DEFAULT_NOTIFICATION_URI;
        ch.setSound(som, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        mgr.createNotificationChannel(ch);
        return id;
    }

    /**
     * The flags reuse an existing MainActivity at the top of its task instead of stacking a new
     * one. Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
     * PendingIntent. FLAG_IMMUTABLE is required from API 31.
     */
    private PendingIntent abrirApp() {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            return PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            // A null here makes notify post without a tap action rather than fail.
            return null;
        }
    }

    /**
     * On API 33 and above the runtime POST_NOTIFICATIONS grant is required first. After that the
     * user's app-level switch decides. Any exception reads as false.
     */
    @JavascriptInterface
    public boolean canNotify() {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
            }
            NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            return mgr != null && mgr.areNotificationsEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Exceptions are swallowed, so a failure never reaches the calling script. Example inputs:
     * ("Venda", null, null) posts on "iuji_venda" with the title "IUJI PDV" and an empty body.
     */
    @JavascriptInterface
    public void notify(String tipo, String titulo, String corpo) {
        try {
            String tipoNorm = tipo == null ? "geral" : tipo.trim().toLowerCase();
            String t = (titulo == null || titulo.trim().isEmpty()) ? "IUJI PDV" : titulo.trim();
            String c = corpo == null ? "" : corpo.trim();

            NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return;

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and above the channel must exist before building, so canal runs first.
                b = new Notification.Builder(ctx, canal(tipoNorm));
            } else {
                //noinspection deprecation
                b = new Notification.Builder(ctx);
            }

            b.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(t)
                    .setContentText(c)
                    .setStyle(new Notification.BigTextStyle().bigText(c))
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis());

            PendingIntent pi = abrirApp();
            if (pi != null) b.setContentIntent(pi);

            // Versions without channels take the sound, vibration pattern and high priority from
            // the notification itself. The values match the channel settings in canal.
            if (Build.VERSION.SDK_INT < 26) {
                String pkg = ctx.getPackageName();
                int raw = somDe(tipoNorm);
                Uri som = raw != 0 ? Uri.parse("android.resource://" + pkg + "/" + raw) : Settings.System.DEFAULT_NOTIFICATION_URI;
                b.setSound(som);
                b.setVibrate(new long[]{0, 180, 90, 180});
                b.setPriority(Notification.PRIORITY_HIGH);
            }

            // IDs run 1 to 900000. When 900000 is used, seq becomes 900001 and resets to 1.
            int id = seq++;
            if (seq > 900000) seq = 1;
            mgr.notify(id, b.build());
        } catch (Exception ignored) {
        }
    }
}

package com.elbelor.tela;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

// Ao religar o aparelho, abre a tela sozinha. Aceita BOOT_COMPLETED e os
// religamentos "instantâneos" (quick-boot) que alguns aparelhos mandam.
public class BootReceiver extends BroadcastReceiver {

    private static final String PREFS = "elbelor_tela";
    private static final String PREF_ULTIMO_BOOT_ABERTO = "ultimo_boot_aberto";

    static final String ACAO_QUICKBOOT = "android.intent.action.QUICKBOOT_POWERON";
    static final String ACAO_QUICKBOOT_HTC = "com.htc.intent.action.QUICKBOOT_POWERON";

    // Um quick-boot só abre a tela se chegar até 10 minutos depois do religamento.
    private static final long JANELA_DEPOIS_DO_BOOT_MS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action and is ignored like any unknown action.
        String acao = intent != null ? intent.getAction() : null;
        boolean ehBootCompleted = Intent.ACTION_BOOT_COMPLETED.equals(acao);
        // The quick-boot window is 600000 ms (10 × 60 × 1000) of elapsedRealtime, which counts
        // from boot and includes deep sleep.
        boolean ehQuickBoot = ACAO_QUICKBOOT.equals(acao) || ACAO_QUICKBOOT_HTC.equals(acao);
        if (!ehBootCompleted && !ehQuickBoot) return;
        // Quick-boot entregue tarde demais depois do religamento é ignorado.
        if (ehQuickBoot && SystemClock.elapsedRealtime() > JANELA_DEPOIS_DO_BOOT_MS) return;

        // O boot_count do sistema evita abrir a tela duas vezes no mesmo religamento
        // (por exemplo, BOOT_COMPLETED e quick-boot juntos). Sem boot_count, abre sempre.
        int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (bootCount >= 0) {
            if (prefs.getInt(PREF_ULTIMO_BOOT_ABERTO, -1) == bootCount) return;
            // The count is saved before starting the activity, so a start that fails below still
            // counts as done for this boot.
            prefs.edit().putInt(PREF_ULTIMO_BOOT_ABERTO, bootCount).apply();
        }
        Intent abrir = new Intent(context, MainActivity.class);
        abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Failures to start the activity are swallowed, so the receiver never throws.
        try { context.startActivity(abrir); } catch (RuntimeException ignored) { }
    }
}

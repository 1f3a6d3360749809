/*
 * Sends broadcasts to the application under Robolectric and checks, through the started-activity
 * queue of the application shadow, when BootReceiver opens MainActivity. The boot count in
 * Settings.Global and the shadow system clock decide the outcome: once per boot count, quick-boot
 * actions only within 10 minutes, never for other actions, a null intent or a failing
 * startActivity.
 */
package com.elbelor.tela;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper delivers the broadcast before checking; getNextStartedActivity
     * removes what it returns, so each call sees only what this broadcast started, or null.
     */
    private Intent aberta(String acao) {
        app.sendBroadcast(new Intent(acao));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootCompletedAbreATelaUmaVezPorBoot() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        Intent aberta = aberta(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MainActivity.class.getName(), aberta.getComponent().getClassName());
        assertTrue((aberta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The boot count is still 4, as on the first open, so the quick-boot action starts
        // nothing; raising it to 5 lets BOOT_COMPLETED open the screen again.
        assertNull(aberta(BootReceiver.ACAO_QUICKBOOT));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 5);
        assertNotNull(aberta(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void quickBootSoAte10MinutosDepoisDoBoot() {
        // Without a boot count every broadcast opens the screen.
        assertNotNull(aberta(BootReceiver.ACAO_QUICKBOOT));
        assertNotNull(aberta(BootReceiver.ACAO_QUICKBOOT_HTC));
        // 600001 ms is one past the 10-minute window, so the quick-boot action stops opening while
        // BOOT_COMPLETED below still does.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10).plusMillis(1));
        assertNull(aberta(BootReceiver.ACAO_QUICKBOOT_HTC));
        assertNotNull(aberta(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void outrasAcoesEFalhasNaoAbremNemLancam() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        new BootReceiver().onReceive(app, null);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Passes only if onReceive keeps the SecurityException thrown by startActivity from
        // propagating.
        new BootReceiver().onReceive(new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                throw new SecurityException("sem permissão");
            }
        }, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }
}

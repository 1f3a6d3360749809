package com.elbelor.tela;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controle;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient cliente;

    @Before
    public void abrir() {
        // The current WebView package has to be set before setup() runs the activity's create
        // path.
        PackageInfo webViewDoAparelho = new PackageInfo();
        webViewDoAparelho.packageName = "com.google.android.webview";
        webViewDoAparelho.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewDoAparelho);
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controle.get();
        webView = activity.getBridge().getWebView();
        cliente = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void abreATelaCheiaAcesaComOPedidoDeSobreposicao() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals("ClienteComNovaTentativa", cliente.getClass().getSimpleName());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(barrasVisiveis());

        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals("Permitir sobreposição", ((TextView) dialogo.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.sobreposicao_mensagem), ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Abrir ajustes", dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Agora não", dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Showing the bars by hand stands in for the user revealing them; both resume and
        // regaining focus must hide them again.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        assertTrue(barrasVisiveis());
        controle.pause().resume();
        assertFalse(barrasVisiveis());
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertFalse(barrasVisiveis());
        // Pause, resume and the focus change must not show the overlay dialog a second time.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private boolean barrasVisiveis() {
        // Nonzero if either the status or the navigation bar is still requested visible.
        int barras = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & barras) != 0;
    }

    @Test
    public void voltarNaoSaiDeTelaNemFechaAActivity() {
        // Each row is URL, canGoBack, expected goBack calls. Back never leaves /tela or its
        // subpaths, "/telas" counts as a different page, and with no history nothing happens.
        Object[][] casos = {
            {"https://localhost/tela", true, 0}, {"https://localhost/tela/x", true, 0},
            {"https://localhost/telas", true, 1}, {"https://localhost/outra", true, 1},
            {"https://localhost/outra", false, 0},
        };
        for (Object[] caso : casos) {
            int antes = shadowOf(webView).getGoBackInvocations();
            webView.loadUrl((String) caso[0]);
            shadowOf(webView).setCanGoBack((Boolean) caso[1]);
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals((String) caso[0], caso[2], shadowOf(webView).getGoBackInvocations() - antes);
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void falhaNoDocumentoPrincipalRecarregaACada10sAteUmaCargaCompleta() {
        // A main-frame error schedules a reload every 10 s; each assertRecarga consumes one and
        // sees the next still pending, until a finish at progress 100 stops them and the 503
        // starts them again.
        cliente.onReceivedError(webView, pedido(true), erro());
        assertRecarga(true);
        assertRecarga(true);
        cliente.onPageFinished(comProgresso(100), "https://localhost");
        assertRecarga(false);

        cliente.onReceivedHttpError(webView, pedido(true), resposta(503));
        assertRecarga(true);
    }

    @Test
    public void cargaQueFalhouOuIncompletaNaoParaAsRecargas() {
        // The finish that follows the error, and a finish below 100 %, both leave the reloads
        // running.
        cliente.onReceivedError(webView, pedido(true), erro());
        // The failed page's own finish is no success.
        cliente.onPageFinished(comProgresso(100), "https://localhost");
        assertRecarga(true);
        cliente.onPageFinished(comProgresso(80), "https://localhost");
        assertRecarga(true);
    }

    @Test
    public void falhasQueNaoRecarregam() {
        // Neither sub-frame failure nor a main-frame 404 schedules a reload, unlike the main-frame
        // 503 above.
        cliente.onReceivedError(webView, pedido(false), erro());
        cliente.onReceivedHttpError(webView, pedido(false), resposta(500));
        cliente.onReceivedHttpError(webView, pedido(true), resposta(404));
        assertRecarga(false);
    }

    @Test
    public void redeQueVoltaRecarregaSoDepoisDeFalha() {
        ShadowConnectivityManager rede = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The activity's registered callback is taken straight from the shadow; idling is needed
        // because the reload is posted to the main looper. Before any failure a regained network
        // leaves the page alone.
        ConnectivityManager.NetworkCallback callback = rede.getNetworkCallbacks().iterator().next();
        webView.loadUrl("about:blank");
        callback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        cliente.onReceivedError(webView, pedido(true), erro());
        callback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        // Stopping must unregister the callback.
        controle.pause().stop();
        assertTrue(rede.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void semRecargaDepoisDeDestruir() {
        // Destroy must dismiss the dialog and drop the reload already scheduled by the error.
        cliente.onReceivedError(webView, pedido(true), erro());
        controle.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertRecarga(false);
    }

    @Test
    public void agoraNaoCalaOPedidoPor7Dias() {
        // "Agora não" stores the current time; a new activity stays silent until that time is 7
        // days old (moved back by 7 days plus the test's run time), and stays silent for good once
        // overlays are allowed.
        clicar(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        SharedPreferences prefs = activity.getSharedPreferences("elbelor_tela", Context.MODE_PRIVATE);
        long dispensa = prefs.getLong("sobreposicao_dispensada_em", 0);
        assertTrue(Math.abs(System.currentTimeMillis() - dispensa) < 60000);
        assertNull(pedidoNumaNovaActivity());
        prefs.edit().putLong("sobreposicao_dispensada_em", dispensa - Duration.ofDays(7).toMillis()).commit();
        assertNotNull(pedidoNumaNovaActivity());
        ShadowSettings.setCanDrawOverlays(true);
        assertNull(pedidoNumaNovaActivity());
    }

    private void clicar(int botao) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clearing the dialog shadow first makes the latest dialog belong only to the newly built
     * activity.
     */
    private AlertDialog pedidoNumaNovaActivity() {
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void abrirAjustesVaiASobreposicaoOuAosDetalhesDoApp() {
        Uri pacote = Uri.parse("package:com.elbelor.tela");
        clicar(AlertDialog.BUTTON_POSITIVE);
        Intent aberta = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, aberta.getAction());
        assertEquals(pacote, aberta.getData());

        // With checkActivities on, an intent nothing resolves fails to start; only the app-details
        // intent is made resolvable, so the second activity must fall back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent detalhes = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pacote);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(detalhes, new ResolveInfo());
        MainActivity outra = Robolectric.buildActivity(MainActivity.class).setup().get();
        clicar(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(outra.getApplication()).getNextStartedActivity().getAction());
    }

    /**
     * Loading about:blank first makes a reload visible as a change of URL; 9999 ms then 1 ms pins
     * the delay to exactly 10000 ms.
     */
    private void assertRecarga(boolean esperada) {
        webView.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(esperada ? "https://localhost" : "about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The client reads progress from the view it is handed, so a separate WebView with a fixed
     * progress is enough.
     */
    private WebView comProgresso(int progresso) {
        return new WebView(activity) {
            @Override
            public int getProgress() {
                return progresso;
            }
        };
    }

    /**
     * Only isForMainFrame varies between requests; the URL is always the start page.
     */
    private static WebResourceRequest pedido(boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost"); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError erro() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "sem rede"; }
        };
    }

    private static WebResourceResponse resposta(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "erro", Map.of(), null);
    }
}

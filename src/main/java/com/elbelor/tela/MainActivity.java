/*
 * Shows the Capacitor web page full screen with the display kept on, and keeps reloading it after
 * a failure. The custom WebView client reports main-frame failures to marcarFalha. That arms a
 * main-thread timer, and tentarDeNovo then reloads every 10 seconds until onPageFinished sees a
 * clean, complete load. Between onStart and onStop, a network callback triggers an immediate retry
 * when a default network appears. The back key only moves through WebView history and is blocked
 * under /tela. On Android 10 and later, each activity instance asks once for overlay permission,
 * unless the user declined within the past week.
 */
package com.elbelor.tela;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "ElbelorTela";
    private static final String PREFS = "elbelor_tela";
    private static final String PREF_SOBREPOSICAO_DISPENSADA_EM = "sobreposicao_dispensada_em";
    /**
     * This is 10 seconds between reloads. Each retry reschedules itself, so while the failure
     * persists, loads happen at 10 s, 20 s, 30 s and so on.
     */
    private static final long INTERVALO_NOVA_TENTATIVA_MS = 10000L;
    // Depois de "agora não", o pedido de sobreposição fica calado por 7 dias.
    private static final long SILENCIO_SOBREPOSICAO_MS = DateUtils.WEEK_IN_MILLIS;

    /**
     * Uses the main looper, so retries and the posted network events run on the UI thread, where
     * the WebView and the flags below are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending retry.
     */
    private final Runnable novaTentativa = this::tentarDeNovo;
    private ConnectivityManager.NetworkCallback callbackRede;
    private AlertDialog dialogoSobreposicao;
    /**
     * True from the first main-frame failure until a clean load finishes; while it is true,
     * retries keep coming.
     */
    private boolean cargaFalhou = false;
    /**
     * Cleared before each retry load and set by any failure in that navigation, so an error page
     * finishing does not end the retries.
     */
    private boolean erroNestaNavegacao = false;
    private boolean sobreposicaoVerificada = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the content draw behind the system bars, which aplicarTelaCheia then hides.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        aplicarTelaCheia();
        // The callback is always enabled, so the back key never reaches the default handling that
        // would finish the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                voltar();
            }
        });
        // Replaces the bridge's client so main-frame errors feed the retry logic; the overrides
        // call super to keep the bridge's own handling.
        if (bridge != null) {
            bridge.setWebViewClient(new ClienteComNovaTentativa(bridge));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the network callback only lives while the
        // activity is started.
        registrarCallbackRede();
    }

    @Override
    public void onStop() {
        desregistrarCallbackRede();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        aplicarTelaCheia();
        // Verifica a permissão de sobreposição uma vez por instância da activity.
        if (!sobreposicaoVerificada) {
            sobreposicaoVerificada = true;
            talvezPedirSobreposicao();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            aplicarTelaCheia();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending retry so it cannot reload the WebView of a destroyed activity.
        handler.removeCallbacks(novaTentativa);
        if (dialogoSobreposicao != null) {
            dialogoSobreposicao.dismiss();
        }
        super.onDestroy();
    }

    // ---- navegação e chegada ------------------------------------------------
    private class ClienteComNovaTentativa extends BridgeWebViewClient {
        ClienteComNovaTentativa(Bridge bridge) { super(bridge); }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of subresources such as images or scripts are ignored; only the page itself
            // triggers retries.
            if (request.isForMainFrame()) {
                marcarFalha("erro " + error.getErrorCode() + " " + error.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Só erros do servidor (5xx) no documento principal contam como falha.
            if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
                marcarFalha("HTTP " + errorResponse.getStatusCode());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A load that hit an error still reaches onPageFinished, so the erroNestaNavegacao
            // check keeps retries going. For example, a retry at 10 s that fails leaves the flag
            // set, and the next reload comes at 20 s.
            if (cargaFalhou && !erroNestaNavegacao && view.getProgress() == 100) {
                Log.d(TAG, "carga ok, fim das novas tentativas: " + url);
                cargaFalhou = false;
                handler.removeCallbacks(novaTentativa);
            }
        }
    }

    /**
     * Records the failure for the current navigation. It is called from both error callbacks,
     * which can both fire for the same load.
     */
    private void marcarFalha(String motivo) {
        Log.d(TAG, "falha no documento principal: " + motivo);
        erroNestaNavegacao = true;
        // Só a primeira falha agenda a nova tentativa; falhas seguintes não
        // adiantam o agendamento já feito.
        if (!cargaFalhou) {
            cargaFalhou = true;
            agendarNovaTentativa();
        }
    }

    // Agenda a próxima tentativa, substituindo qualquer uma pendente.
    private void agendarNovaTentativa() {
        handler.removeCallbacks(novaTentativa);
        handler.postDelayed(novaTentativa, INTERVALO_NOVA_TENTATIVA_MS);
    }

    private void tentarDeNovo() {
        // If a clean load already cleared cargaFalhou, the method returns without rescheduling,
        // which ends the retry chain.
        if (!cargaFalhou || bridge == null || bridge.getWebView() == null) return;
        // Rescheduling before loading means a load that hangs without reporting any error still
        // gets another try 10 seconds later.
        agendarNovaTentativa();
        // Prefers the configured server URL and falls back to the app's own URL.
        String alvo = bridge.getServerUrl() != null ? bridge.getServerUrl() : bridge.getAppUrl();
        Log.d(TAG, "nova tentativa: " + alvo);
        // Must be reset before loadUrl so that only errors from this new navigation count against
        // it.
        erroNestaNavegacao = false;
        bridge.getWebView().loadUrl(alvo);
    }

    // Quando a rede volta, tenta de imediato, mas só se a carga tiver falhado.
    private void registrarCallbackRede() {
        // Guards against registering twice.
        if (callbackRede != null) return;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        callbackRede = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // onAvailable runs off the main thread; posting moves the flag check and the
                // WebView reload onto the UI thread.
                handler.post(() -> {
                    if (cargaFalhou) {
                        Log.d(TAG, "rede disponível, tentando agora");
                        // Calling tentarDeNovo also restarts the 10-second timer from this moment.
                        tentarDeNovo();
                    }
                });
            }
        };
        try {
            cm.registerDefaultNetworkCallback(callbackRede);
        } catch (RuntimeException e) {
            callbackRede = null; // best-effort: as novas tentativas periódicas continuam valendo
        }
    }

    private void desregistrarCallbackRede() {
        if (callbackRede == null) return;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try { cm.unregisterNetworkCallback(callbackRede); } catch (RuntimeException ignored) { }
        }
        // Cleared even if unregistering failed, so the next onStart registers a fresh callback.
        callbackRede = null;
    }

    // ---- tela cheia, o tempo todo ---------------------------------------------------
    private void aplicarTelaCheia() {
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // As barras do sistema ficam escondidas; um deslize as mostra só temporariamente.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
    }

    // ---- botão voltar ---------------------------------------------------------------
    private void voltar() {
        WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null) return;
        String url = wv.getUrl();
        String caminho = url != null ? Uri.parse(url).getPath() : null;
        // Matches exactly /tela or anything below /tela/. For example, /tela/x is blocked, but
        // /telas is not.
        boolean naTela = caminho != null && (caminho.equals("/tela") || caminho.startsWith("/tela/"));
        if (naTela) return;                  // em /tela o voltar não faz nada
        // With no history, the back key does nothing.
        if (wv.canGoBack()) wv.goBack();     // navega entre as demais páginas
    }

    // ---- pedido de sobreposição ----------------------------------------------------------------
    private void talvezPedirSobreposicao() {
        // Q is API level 29, so older devices never see the dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        if (Settings.canDrawOverlays(this)) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        long ultimaDispensa = prefs.getLong(PREF_SOBREPOSICAO_DISPENSADA_EM, 0);
        // The default 0 means never dismissed: now minus 0 far exceeds a week, so the dialog shows.
        if (System.currentTimeMillis() - ultimaDispensa < SILENCIO_SOBREPOSICAO_MS) return;

        // It cannot be cancelled, so the user must pick a button. "Open settings" stores no
        // dismissal time, so if permission is still missing, the next activity instance asks
        // again.
        dialogoSobreposicao = new AlertDialog.Builder(this, R.style.AppTheme_Dialogo)
                .setTitle(R.string.sobreposicao_titulo)
                .setMessage(R.string.sobreposicao_mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.sobreposicao_abrir_ajustes,
                        (d, w) -> abrirAjustesSobreposicao())
                .setNegativeButton(R.string.sobreposicao_agora_nao, (d, w) ->
                        prefs.edit().putLong(PREF_SOBREPOSICAO_DISPENSADA_EM,
                                System.currentTimeMillis()).apply())
                .show();
    }

    private void abrirAjustesSobreposicao() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException ignored) { }
        }
    }
}

/*
 * Drives MainActivity's three WebViews (home, poupa, anuncio) by calling their WebViewClient and
 * WebChromeClient callbacks directly, then checks which views are visible, which URLs were loaded,
 * which intents were fired and the value of WebViewAtivo. Each test starts from a fresh activity
 * built in iniciar, so at the start home shows RAIZ and WebViewAtivo is 1. The tests treat
 * WebViewAtivo as a state number: 1 for home, 2 for poupa, 3 for anuncio, with back presses
 * stepping down one level. The helpers at the bottom group the visibility checks for the loading
 * screen and for a loaded partner page.
 */
package evmedex.poupamotors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact home URL, query included; the home client keeps only this exact string, and even
     * RAIZ plus one extra parameter is sent to poupa.
     */
    private static final String RAIZ = "https://www.autoloja.example?os=2";
    private static final String PAGINA = "https://www.autoloja.example/anuncio/1";
    /**
     * A host outside the app's own domain, expected to open in another app through ACTION_VIEW.
     */
    private static final String EXTERNO = "https://www.instagram.com/autoloja";
    /**
     * A third-party page that poupa hands over to anuncio and that is shown together with the
     * toolbar once it finishes.
     */
    private static final String PARCEIRO = "https://www.parceiro.example/carro";
    /**
     * A login dialog URL; poupa's finished-page callback shows the toolbar for it, unlike for
     * PAGINA.
     */
    private static final String LOGIN = "https://m.facebook.com/v3.0/dialog/oauth";
    /**
     * The exact loading text, trailing emoticon included, which assertCarregando compares
     * character for character.
     */
    private static final String CARREGANDO = "Carregando o anúncio escolhido ;)";

    /**
     * Kept so rotacaoMantemAAtividadeESuasPaginas can push a configuration change into this same
     * activity.
     */
    private ActivityController<MainActivity> controle;
    private MainActivity atividade;
    private WebView home, poupa, anuncio;

    @Before
    public void iniciar() {
        // setup() runs create, start, resume and makes the activity visible, so the permission
        // request, the splash intent and the first home load have already happened when each test
        // begins.
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        atividade = controle.get();
        home = (WebView) atividade.findViewById(R.id.webviewHome);
        poupa = (WebView) atividade.findViewById(R.id.webview);
        anuncio = (WebView) atividade.findViewById(R.id.webviewAnuncio);
    }

    @Test
    public void inicioPedeLocalizacaoAbreSplashEMostraHome() {
        // Request code 1 with fine location as the first permission is what the activity asks for
        // while location is not yet granted.
        ShadowActivity.PermissionsRequest pedido = shadowOf(atividade).getLastRequestedPermission();
        assertEquals(1, pedido.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);
        assertEquals(SplashScreen.class.getName(), shadowOf(atividade).getNextStartedActivity().getComponent().getClassName());

        for (WebView webView : new WebView[]{ home, poupa, anuncio }) {
            WebSettings ws = webView.getSettings();
            assertTrue(ws.getJavaScriptEnabled());
            assertFalse(ws.getAllowFileAccess());
            assertTrue(ws.getDomStorageEnabled());
            // All three views share one fixed user agent; only its prefix is compared.
            assertTrue(ws.getUserAgentString().startsWith("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus"));
        }
        assertTrue(shadowOf(home).getWebChromeClient() instanceof MainActivity.GeoWebChromeClient);
        // The splash image and text in MainActivity's own layout are hidden, while the loading
        // text stays up until a page finishes.
        assertEquals(View.GONE, visibilidade(R.id.imgSplash));
        assertEquals(View.GONE, visibilidade(R.id.txtSplash));
        assertEquals(View.VISIBLE, visibilidade(R.id.txtLoading));
        assertEquals(RAIZ, shadowOf(home).getLastLoadedUrl());
        assertVisiveis(View.VISIBLE, View.GONE, View.GONE);
        assertEquals(1, atividade.WebViewAtivo);
    }

    @Test
    public void inicioComLocalizacaoConcedidaNaoPedePermissao() {
        // Both location permissions are granted at application level before a second activity is
        // built, so onCreate must skip the request and getLastRequestedPermission stays null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity outra = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(outra).getLastRequestedPermission());
    }

    @Test
    public void homeMantemSoARaizExataELevaOutrasUrlsParaPoupa() {
        WebViewClient cliente = shadowOf(home).getWebViewClient();
        // false means home loads RAIZ itself; poupa's null last URL shows that nothing was
        // forwarded.
        assertFalse(cliente.shouldOverrideUrlLoading(home, RAIZ));
        assertNull(shadowOf(poupa).getLastLoadedUrl());

        // One added parameter is enough to break the exact match, so this URL is loaded in poupa
        // and the state moves from 1 to 2.
        assertTrue(cliente.shouldOverrideUrlLoading(home, RAIZ + "&p=1"));
        assertEquals(RAIZ + "&p=1", shadowOf(poupa).getLastLoadedUrl());
        assertEquals(2, atividade.WebViewAtivo);
    }

    @Test
    public void linkExternoDaHomeAbreForaENaoCarregaNoApp() {
        // Drops the SplashScreen intent queued by onCreate so that assertAberta reads the intent
        // fired by the link.
        shadowOf(atividade).clearNextStartedActivities();
        // true, with nothing loaded in poupa and the state still 1: external hosts leave the app
        // instead of switching views.
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, EXTERNO));
        assertAberta(Intent.ACTION_VIEW, EXTERNO);
        assertNull(shadowOf(poupa).getLastLoadedUrl());
        assertEquals(1, atividade.WebViewAtivo);
    }

    @Test
    public void paginasDaHome() {
        WebViewClient cliente = shadowOf(home).getWebViewClient();
        // Any page start on home other than the root brings up the loading text and hides anuncio.
        cliente.onPageStarted(home, PARCEIRO, null);
        assertCarregando();

        // A non-root page finishing on home shows the partner layout (toolbar and anuncio) while
        // home itself stays visible.
        cliente.onPageFinished(home, PARCEIRO);
        assertParceiroMostrado();
        assertEquals(View.VISIBLE, home.getVisibility());

        // A raiz carregada mostra só a Home, e o Voltar anda no histórico dela
        cliente.onPageFinished(home, RAIZ);
        assertEquals(View.GONE, visibilidade(R.id.toolbar));
        assertVisiveis(View.VISIBLE, View.GONE, View.GONE);
        // The shadow reports canGoBack only when told to, so this gives back exactly one history
        // step to consume.
        shadowOf(home).setCanGoBack(true);
        atividade.onBackPressed();
        assertEquals(1, shadowOf(home).getGoBackInvocations());
    }

    @Test
    public void linksDaPoupa() {
        WebViewClient cliente = shadowOf(poupa).getWebViewClient();
        shadowOf(atividade).clearNextStartedActivities();

        assertTrue(cliente.shouldOverrideUrlLoading(poupa, EXTERNO));
        assertAberta(Intent.ACTION_VIEW, EXTERNO);
        // Opening an external app neither hides poupa nor changes the state.
        assertEquals(View.VISIBLE, poupa.getVisibility());
        assertEquals(2, atividade.WebViewAtivo);

        // Pages of the app's own domain, such as PAGINA, stay in poupa and are not copied into
        // anuncio.
        assertFalse(cliente.shouldOverrideUrlLoading(poupa, PAGINA));
        assertNull(shadowOf(anuncio).getLastLoadedUrl());

        // A partner URL is taken over and loaded into anuncio, moving the state from 2 to 3.
        assertTrue(cliente.shouldOverrideUrlLoading(poupa, PARCEIRO));
        assertEquals(PARCEIRO, shadowOf(anuncio).getLastLoadedUrl());
        assertEquals(3, atividade.WebViewAtivo);
    }

    @Test
    public void paginasDaPoupa() {
        // O login do Facebook, que a Home manda para a Poupa, aparece na Poupa
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, LOGIN);
        WebViewClient cliente = shadowOf(poupa).getWebViewClient();
        cliente.onPageStarted(poupa, LOGIN, null);
        assertCarregando();

        // For the login URL the loading text hides and the toolbar appears, with poupa as the only
        // visible WebView.
        cliente.onPageFinished(poupa, LOGIN);
        assertEquals(View.GONE, visibilidade(R.id.txtLoading));
        assertEquals(View.VISIBLE, visibilidade(R.id.toolbar));
        assertVisiveis(View.GONE, View.VISIBLE, View.GONE);

        // A page of the app's own domain finishing in poupa hides the toolbar again and leaves the
        // WebViews' visibility unchanged.
        cliente.onPageFinished(poupa, PAGINA);
        assertEquals(View.GONE, visibilidade(R.id.toolbar));
        assertVisiveis(View.GONE, View.VISIBLE, View.GONE);
    }

    @Test
    public void linksDoAnuncio() {
        WebViewClient cliente = shadowOf(anuncio).getWebViewClient();
        shadowOf(atividade).clearNextStartedActivities();

        // A tel: link opens the dialer with ACTION_DIAL and also reloads anuncio once, as counted
        // by the shadow.
        assertTrue(cliente.shouldOverrideUrlLoading(anuncio, "tel:1133334444"));
        assertAberta(Intent.ACTION_DIAL, "tel:1133334444");
        assertEquals(1, shadowOf(anuncio).getReloadInvocations());

        assertTrue(cliente.shouldOverrideUrlLoading(anuncio, EXTERNO));
        assertAberta(Intent.ACTION_VIEW, EXTERNO);

        // Partner pages load inside anuncio itself, so no intent is queued.
        assertFalse(cliente.shouldOverrideUrlLoading(anuncio, PARCEIRO));
        assertNull(shadowOf(atividade).getNextStartedActivity());
    }

    @Test
    public void paginasDoAnuncioSoAgemNoEstado3() {
        WebViewClient cliente = shadowOf(anuncio).getWebViewClient();
        cliente.onPageStarted(anuncio, PARCEIRO, null);
        assertCarregando();

        // The field is set directly to simulate leaving anuncio before its page finished loading.
        atividade.WebViewAtivo = 2;
        // With the state at 2 the finished callback changes nothing: the loading text stays
        // visible and anuncio stays hidden.
        cliente.onPageFinished(anuncio, PARCEIRO);
        assertEquals(View.VISIBLE, visibilidade(R.id.txtLoading));
        assertEquals(View.GONE, anuncio.getVisibility());

        // Only state 3 lets the finished page replace the loading screen.
        atividade.WebViewAtivo = 3;
        cliente.onPageFinished(anuncio, PARCEIRO);
        assertParceiroMostrado();
    }

    @Test
    public void voltarDoAnuncioParaPoupaEDaPoupaParaHome() {
        // Enters state 3 the way a user would: a partner link from poupa, followed by anuncio
        // finishing that page.
        shadowOf(poupa).getWebViewClient().shouldOverrideUrlLoading(poupa, PARCEIRO);
        shadowOf(anuncio).getWebViewClient().onPageFinished(anuncio, PARCEIRO);

        // One back press from state 3 hides anuncio and the toolbar and returns to state 2; home
        // also reports VISIBLE because nothing in this flow hid it.
        atividade.onBackPressed();
        assertVisiveis(View.VISIBLE, View.VISIBLE, View.GONE);
        assertEquals(View.GONE, visibilidade(R.id.toolbar));
        assertEquals(2, atividade.WebViewAtivo);

        // Home is hidden by hand so the next back press, going from state 2 to 1, has to show it
        // again.
        home.setVisibility(View.GONE);
        atividade.onBackPressed();
        assertVisiveis(View.VISIBLE, View.GONE, View.GONE);
        assertEquals(1, atividade.WebViewAtivo);
    }

    @Test
    public void voltarNaHomeAndaNoHistoricoENuncaFechaOApp() {
        // With no history in home, back does nothing: there is no goBack call and, as the later
        // check shows, the activity does not finish.
        atividade.onBackPressed();
        assertEquals(0, shadowOf(home).getGoBackInvocations());

        shadowOf(home).setCanGoBack(true);
        atividade.onBackPressed();
        assertEquals(1, shadowOf(home).getGoBackInvocations());
        assertFalse(atividade.isFinishing());
    }

    @Test
    public void tituloVoltaParaPoupa() {
        shadowOf(poupa).getWebViewClient().shouldOverrideUrlLoading(poupa, PARCEIRO);
        shadowOf(anuncio).getWebViewClient().onPageFinished(anuncio, PARCEIRO);

        // The toolbar button acts like back from state 3, except that it also leaves home hidden,
        // so poupa is the only visible view.
        atividade.findViewById(R.id.btVoltar).performClick();
        assertVisiveis(View.GONE, View.VISIBLE, View.GONE);
        assertEquals(View.GONE, visibilidade(R.id.toolbar));
        assertEquals(2, atividade.WebViewAtivo);
    }

    @Test
    public void localizacaoSoParaAOrigemHttpsDaAutoloja() {
        WebChromeClient cliente = shadowOf(home).getWebChromeClient();
        // Only the https origin of the app's own domain is allowed; plain http, another host and a
        // null origin are refused.
        String[] origens = { "https://www.autoloja.example", "http://www.autoloja.example", "https://www.parceiro.example", null };
        boolean[] concedidas = { true, false, false, false };
        for (int i = 0; i < origens.length; i++) {
            // An array lets the anonymous callback report back what the client passed to invoke.
            final Object[] resposta = new Object[3];
            cliente.onGeolocationPermissionsShowPrompt(origens[i], new GeolocationPermissions.Callback() {
                @Override
                public void invoke(String origin, boolean allow, boolean retain) {
                    resposta[0] = origin;
                    resposta[1] = allow;
                    resposta[2] = retain;
                }
            });
            assertEquals(origens[i], resposta[0]);
            assertEquals(concedidas[i], resposta[1]);
            // For all four origins retain is expected to be false, so the WebView keeps no
            // decision between prompts.
            assertEquals(false, resposta[2]);
        }
    }

    @Test
    public void rotacaoMantemAAtividadeESuasPaginas() {
        Configuration nova = new Configuration(atividade.getResources().getConfiguration());
        nova.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped so the landscape configuration matches a rotated screen.
        nova.screenWidthDp = atividade.getResources().getConfiguration().screenHeightDp;
        nova.screenHeightDp = atividade.getResources().getConfiguration().screenWidthDp;

        controle.configurationChange(nova);
        // assertSame shows the activity handled the change without being recreated, and home's
        // last loaded URL is still RAIZ.
        assertSame(atividade, controle.get());
        assertEquals(RAIZ, shadowOf(home).getLastLoadedUrl());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, atividade.getResources().getConfiguration().orientation);
    }

    private int visibilidade(int id) {
        return atividade.findViewById(id).getVisibility();
    }

    private void assertVisiveis(int visHome, int visPoupa, int visAnuncio) {
        assertEquals(visHome, home.getVisibility());
        assertEquals(visPoupa, poupa.getVisibility());
        assertEquals(visAnuncio, anuncio.getVisibility());
    }

    private void assertAberta(String acao, String url) {
        // Removes the next queued intent, so successive calls check the intents in the order they
        // were fired.
        Intent aberta = shadowOf(atividade).getNextStartedActivity();
        assertEquals(acao, aberta.getAction());
        assertEquals(url, aberta.getDataString());
    }

    // Mensagem de Loading de uma página que não é da Home, com o Anuncio oculto
    private void assertCarregando() {
        assertEquals(CARREGANDO, ((TextView) atividade.findViewById(R.id.txtLoading)).getText().toString());
        assertEquals(View.VISIBLE, visibilidade(R.id.txtLoading));
        assertEquals(View.VISIBLE, visibilidade(R.id.imgLoading));
        assertEquals(View.GONE, visibilidade(R.id.toolbar));
        assertEquals(View.GONE, anuncio.getVisibility());
    }

    // Página de parceiro carregada: Toolbar, Anuncio 56dp abaixo e Loading oculto
    private void assertParceiroMostrado() {
        assertEquals(View.GONE, visibilidade(R.id.txtLoading));
        assertEquals(View.GONE, visibilidade(R.id.imgLoading));
        assertEquals(View.VISIBLE, visibilidade(R.id.toolbar));
        assertEquals(View.GONE, poupa.getVisibility());
        assertEquals(View.VISIBLE, anuncio.getVisibility());
        // 56dp converted to pixels with the display density and truncated; at density 1.5 that is
        // 84 px, and at 1.0 it is 56.
        int margem = (int) (56 * atividade.getResources().getDisplayMetrics().density);
        assertEquals(margem, ((ViewGroup.MarginLayoutParams) anuncio.getLayoutParams()).topMargin);
    }
}

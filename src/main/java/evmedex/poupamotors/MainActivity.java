/*
 * Runs a web front end of three stacked WebViews (Home, Poupa and Anuncio), meant to show one at a
 * time, and routes each navigation to one of them or out to another app. onCreate sets up all
 * three, loads Home's start page and attaches a WebViewClient to each. Each client's
 * shouldOverrideUrlLoading picks the view that loads a URL, while its onPageStarted and
 * onPageFinished switch the loading indicator, toolbar, Anuncio's top margin and which view is
 * visible. The field WebViewAtivo records the intended view and decides when Anuncio may reveal
 * itself; back presses and the toolbar title click step back through the same levels. A shared
 * link check hands listed links to other apps, and Home's chrome client answers location prompts
 * by origin.
 */
package evmedex.poupamotors;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pl.droidsonroids.gif.GifImageView;

/**
 * Every callback looks its views up again with findViewById, so the ids in activity_main
 * (webviewHome, webview, webviewAnuncio, toolbar, imgLoading, txtLoading, imgSplash, txtSplash,
 * btVoltar) must all exist, or the casts and calls fail.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * 1 = Home, 2 = Poupa, 3 = Anuncio. It is written by onCreate, onBackPressed, the title click
     * and the Home and Poupa URL handlers, and read only by Anuncio's onPageFinished.
     */
    public int WebViewAtivo = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Steps back one level: Poupa goes to Home, Anuncio goes to Poupa, and otherwise Home goes
     * back in its own history. super.onBackPressed is never called, so a back press never finishes
     * the activity here; with Home shown and no history, nothing happens.
     */
    @Override
    public void onBackPressed() {

        WebView myWebViewHome = (WebView) findViewById(R.id.webviewHome);
        WebView myWebViewPoupa = (WebView) findViewById(R.id.webview);
        WebView myWebViewAnuncio = (WebView) findViewById(R.id.webviewAnuncio);

        // Poupa is checked first, so if Poupa and Anuncio were both visible, this branch wins and
        // Home is shown alone.
        if (myWebViewPoupa.getVisibility() == View.VISIBLE) {

            // WebView O2O ativo = Home
            WebViewAtivo = 1;

            // Poupa's page is neither stopped nor cleared, so it still holds its last page when it
            // is shown again.
            myWebViewHome.setVisibility(View.VISIBLE);
            myWebViewAnuncio.setVisibility(View.GONE);
            myWebViewPoupa.setVisibility(View.GONE);

        } else {
            if (myWebViewAnuncio.getVisibility() == View.VISIBLE) {

                // WebView O2O ativo = Web1
                WebViewAtivo = 2;

                // Anuncio is hidden but keeps loading. Because the state is now 2, its later
                // onPageFinished returns at the state check and does not show it again.
                myWebViewAnuncio.setVisibility(View.GONE);
                myWebViewPoupa.setVisibility(View.VISIBLE);
                Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);
                myToolBar.setVisibility(View.GONE);
                // Moves Poupa's top edge to the parent's top, into the space the now hidden
                // toolbar took up.
                myWebViewPoupa.setTop(0);

            } else {

                // Reached when neither Poupa nor Anuncio is visible, so Home is assumed to be in
                // front.
                if (myWebViewHome.canGoBack()) {
                    myWebViewHome.goBack();
                }
            }
        }
    }

    /**
     * Order matters: the permission request and the splash activity start before super.onCreate,
     * and setContentView must run before any findViewById below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Checar as Permissions para localização
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // The check fires when either fine or coarse location is missing, but only fine
            // location is requested, with request code 1. Whether a page actually gets a location
            // is decided per origin by GeoWebChromeClient.
            ActivityCompat.requestPermissions( this, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }, 1 );
        }

        // The splash activity is started on top of this one while this activity inflates its
        // layout and starts loading Home underneath.
        Intent i = new Intent(getBaseContext(), SplashScreen.class);
        startActivity(i);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Anuncio and Home are final so the anonymous listeners can capture them; Poupa's
        // onPageFinished uses the captured Home reference.
        WebView myWebViewPoupa = (WebView)findViewById(R.id.webview);
        final WebView myWebViewAnuncio = (WebView)findViewById(R.id.webviewAnuncio);
        final WebView myWebViewHome = (WebView)findViewById(R.id.webviewHome);

        // se é nulo é porque a página ainda não foi carregada
        if (myWebViewPoupa.getUrl() == null) {

            // Desativar a tela do Splash
            ImageView imgSplash = (ImageView) findViewById(R.id.imgSplash);
            // The splash views are also hidden in each onPageFinished branch for a site URL.
            imgSplash.setVisibility(View.GONE);

            TextView txtSplash = (TextView) findViewById(R.id.txtSplash);
            txtSplash.setVisibility(View.GONE);

            // Alterar User-Agent
            String USR_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";

            // Each view gets JavaScript on and file access off; Home alone gets the extra settings
            // that follow.
            myWebViewPoupa.getSettings().setJavaScriptEnabled(true);
            myWebViewPoupa.getSettings().setAllowFileAccess(false);
            myWebViewPoupa.getSettings().setUserAgentString(USR_AGENT);

            myWebViewAnuncio.getSettings().setJavaScriptEnabled(true);
            myWebViewAnuncio.getSettings().setAllowFileAccess(false);
            myWebViewAnuncio.getSettings().setUserAgentString(USR_AGENT);

            myWebViewHome.getSettings().setJavaScriptEnabled(true);
            myWebViewHome.getSettings().setAllowFileAccess(false);
            myWebViewHome.getSettings().setUserAgentString(USR_AGENT);
            myWebViewHome.getSettings().setLoadsImagesAutomatically(true);
            myWebViewHome.getSettings().setJavaScriptEnabled(true);
            myWebViewHome.getSettings().setAppCacheEnabled(true);
            myWebViewHome.getSettings().setDomStorageEnabled(true);
            myWebViewHome.getSettings().setGeolocationEnabled(true);
            // Only Home gets a WebChromeClient, so only pages in Home have their geolocation
            // prompts answered by isOrigemHome.
            myWebViewHome.setWebChromeClient(new GeoWebChromeClient());

            // Voltar para o Web1, clicando no Título da ActionBar
            TextView customTitle = (TextView) findViewById(R.id.btVoltar);
            // Jumps straight to Poupa from any state: sets state 2, hides the toolbar, moves Poupa
            // to the top and shows Poupa alone.
            customTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView myWebView = (WebView)findViewById(R.id.webview);
                    myWebView.setTop(0);

                    // Desativar a ActionBar (Botão Voltar)
                    Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);
                    myToolBar.setVisibility(View.GONE);

                    Log.w("MainActivity", "ActionBar's title clicked.");

                    WebView myWebViewPoupa = (WebView)findViewById(R.id.webview);
                    WebView myWebViewAnuncio = (WebView)findViewById(R.id.webviewAnuncio);
                    WebView myWebViewHome = (WebView)findViewById(R.id.webviewHome);

                    // WebView O2O ativo = Web1
                    MainActivity.this.WebViewAtivo = 2;

                    // Halts the partner page. Even if Anuncio's onPageFinished still arrives,
                    // state 2 keeps it from showing Anuncio.
                    myWebViewAnuncio.stopLoading();
                    myWebViewHome.setVisibility(View.GONE);
                    myWebViewAnuncio.setVisibility(View.GONE);
                    myWebViewPoupa.setVisibility(View.VISIBLE);
                }
            });

            // Enable HTML5 Support
            WebSettings wsPoupa = myWebViewPoupa.getSettings();
            WebSettings wsAnuncio = myWebViewAnuncio.getSettings();
            WebSettings wsHome = myWebViewHome.getSettings();
            // ECLAIR is API level 5, so any device at or above it runs the block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                // Empty tag shared by this block's log lines.
                String TAG = "";
                try {
                    Log.d(TAG, "Enabling HTML5-Features");

                    // Each getMethod resolves a public WebSettings method by name and parameter
                    // types; each view gets its own lookup of the same method. If any lookup or
                    // invoke throws, the rest of the try is skipped and the catches only log, so
                    // calls made before the throw stay applied.
                    Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
                    Method m1Anuncio = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
                    Method m1Home = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});

                    m1.invoke(wsPoupa, Boolean.TRUE);
                    m1Anuncio.invoke(wsAnuncio, Boolean.TRUE);
                    m1Home.invoke(wsHome, Boolean.TRUE);

                    Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
                    Method m2Anuncio = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
                    Method m2Home = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});

                    m2.invoke(wsPoupa, Boolean.TRUE);
                    m2Anuncio.invoke(wsAnuncio, Boolean.TRUE);
                    m2Home.invoke(wsHome, Boolean.TRUE);

                    Method m3 = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
                    Method m3Anuncio = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
                    Method m3Home = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});

                    // The path is built from the package name; for a package a.b it would be
                    // "/data/data/a.b/databases/". All three views share the same folder.
                    m3.invoke(wsPoupa, "/data/data/" + getPackageName() + "/databases/");
                    m3Anuncio.invoke(wsAnuncio, "/data/data/" + getPackageName() + "/databases/");
                    m3Home.invoke(wsHome, "/data/data/" + getPackageName() + "/databases/");

                    Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE});
                    Method m4Anuncio = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE});
                    Method m4Home = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE});

                    // 1024*1024*8 = 8,388,608 bytes (8 MiB). It is boxed as an Integer, and invoke
                    // unwraps it and widens it to the long parameter.
                    m4.invoke(wsPoupa, 1024*1024*8);
                    m4Anuncio.invoke(wsAnuncio, 1024*1024*8);
                    m4Home.invoke(wsHome, 1024*1024*8);

                    Method m5 = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
                    Method m5Anuncio = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
                    Method m5Home = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});

                    // App cache path, built the same way as the database path but ending in
                    // "/cache/".
                    m5.invoke(wsPoupa, "/data/data/" + getPackageName() + "/cache/");
                    m5Anuncio.invoke(wsAnuncio, "/data/data/" + getPackageName() + "/cache/");
                    m5Home.invoke(wsHome, "/data/data/" + getPackageName() + "/cache/");

                    Method m6 = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE});
                    Method m6Anuncio = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE});
                    Method m6Home = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE});

                    // App cache is switched on last, after its size and path have been set.
                    m6.invoke(wsPoupa, Boolean.TRUE);
                    m6Anuncio.invoke(wsAnuncio, Boolean.TRUE);
                    m6Home.invoke(wsHome, Boolean.TRUE);

                    Log.d(TAG, "Enabled HTML5-Features");
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "Reflection fail", e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Reflection fail", e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Reflection fail", e);
                }
            }

            // This exact string is the UrlRaiz that Home's shouldOverrideUrlLoading lets load
            // inside Home.
            myWebViewHome.loadUrl("https://www.autoloja.example?os=2");

            // WebView O2O ativo = Home
            WebViewAtivo = 1;

            // Start state: Home alone. Poupa and Anuncio stay hidden until their own
            // onPageFinished shows them.
            myWebViewHome.setVisibility(View.VISIBLE);
            myWebViewPoupa.setVisibility(View.GONE);
            myWebViewAnuncio.setVisibility(View.GONE);

            // Home keeps only its start page. Every other navigation is sent to another app or
            // loaded in Poupa.
            myWebViewHome.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Log.i("evento", "shouldOverrideUrlLoading Web1 - myWebViewHome");
                    Log.i("evento", "URL Web Home: " + url);

                    WebView myWebViewPoupa = (WebView)findViewById(R.id.webview);
                    WebView myWebViewAnuncio = (WebView)findViewById(R.id.webviewAnuncio);

                    // Both are hidden first. Poupa comes back in its own onPageFinished once the
                    // redirected load completes.
                    myWebViewPoupa.setVisibility(View.GONE);
                    myWebViewAnuncio.setVisibility(View.GONE);

                    // Página Raiz da Home
                    String UrlRaiz = "https://www.autoloja.example?os=2";

                    if (url != null && url.equals(UrlRaiz)) {
                        return false;
                    }
                    else {

                        // The check launches matching links itself, so a false result means
                        // nothing has been opened yet.
                        if (VerificarLinkExterno(url) == false) {

                            // Facebook, autoloja and all other URLs take the same path: state 2
                            // and a load in Poupa. The branches differ only in what they log.
                            // Poupa stays hidden until its own onPageFinished, which shows Poupa
                            // with the page it loaded.
                            if (url.startsWith("https://www.facebook.com/v") || url.startsWith("https://m.facebook.com/v")) {

                                Log.i("evento", "Autentica Face!");

                                // WebView O2O ativo = Web1
                                WebViewAtivo = 2;

                                myWebViewPoupa.loadUrl(url);
                            } else {
                                if (url.startsWith("https://www.autoloja.example/s") || url.startsWith("https://www.autoloja.example/A") || url.startsWith("https://www.autoloja.example/#")) {

                                    Log.i("evento", "Autentica Poupa !");

                                    // WebView O2O ativo = Web1
                                    WebViewAtivo = 2;

                                    myWebViewPoupa.loadUrl(url);
                                } else {

                                    Log.i("evento", "Carregar o Web1");

                                    // WebView O2O ativo = Web1
                                    WebViewAtivo = 2;

                                    myWebViewPoupa.loadUrl(url);
                                }
                            }

                            return true;

                        } else {

                            // The link was already handed to another app, so Home stays where it
                            // is.
                            return true;
                        }
                    }
                }

                // On every start the toolbar is hidden. A site URL just moves Home to the top; any
                // other URL prepares Anuncio's margin, hides Anuncio and shows the loading
                // indicator.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.i("evento", "onPageStarted Web Home - myWebViewHome");

                    WebView myWebViewHome = (WebView) findViewById(R.id.webviewHome);
                    WebView myWebViewPoupa = (WebView) findViewById(R.id.webview);
                    WebView myWebViewAnuncio = (WebView) findViewById(R.id.webviewAnuncio);

                    String UrlHome = "https://www.autoloja.example";

                    // Desativar a ActionBar (Botão Voltar)
                    Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);

                    GifImageView gifLoading = (GifImageView) findViewById(R.id.imgLoading);
                    TextView txtLoading = (TextView) findViewById(R.id.txtLoading);

                    myToolBar.setVisibility(View.GONE);

                    if (url != null && url.startsWith(UrlHome)) {
                        myWebViewHome.setTop(0);
                    } else {

                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) myWebViewAnuncio.getLayoutParams();
                        // Converts 56 dp to pixels by screen density and truncates. For example,
                        // at density 3.0 it gives 168 px; at 2.625 it gives 147 px.
                        int pxs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
                        // Changes Anuncio's existing layout params in place: top margin only, the
                        // other sides set to 0.
                        margins.setMargins(0, pxs, 0, 0);

                        Log.d("WebView", "Começou a carregar página Home...");
                        myWebViewAnuncio.setVisibility(View.GONE);

                        // Mais uma vez, a Mensagem de Loading
                        txtLoading.setText("Carregando o anúncio escolhido ;)");

                        gifLoading.setVisibility(View.VISIBLE);
                        txtLoading.setVisibility(View.VISIBLE);
                    }
                }

                // Always clears the loading indicator, then sets the toolbar and views by whether
                // the finished URL is on the site.
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("WebView", "Carregou Web Home! - myWebViewHome - " + url);

                    // Ocultando mensagem: Carregando o anúncio escolhido ;)
                    WebView myWebViewHome = (WebView) findViewById(R.id.webviewHome);
                    WebView myWebViewPoupa = (WebView) findViewById(R.id.webview);
                    WebView myWebViewAnuncio = (WebView) findViewById(R.id.webviewAnuncio);

                    String UrlHome = "https://www.autoloja.example";

                    // ActionBar (Botão Voltar)
                    Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);

                    GifImageView gifLoading = (GifImageView) findViewById(R.id.imgLoading);
                    TextView txtLoading = (TextView) findViewById(R.id.txtLoading);

                    gifLoading.setVisibility(View.GONE);
                    txtLoading.setVisibility(View.GONE);

                    // A UrlHome page shows Home alone; any other page hides Poupa and makes
                    // Anuncio visible, leaving Home's visibility as it was.
                    if (url != null && url.startsWith(UrlHome)) {

                        // Site page: toolbar hidden, Home at the top, splash views hidden.
                        myToolBar.setVisibility(View.GONE);
                        myWebViewHome.setTop(0);

                        ImageView imgSplash = (ImageView)findViewById(R.id.imgSplash);
                        imgSplash.setVisibility(View.GONE);

                        TextView txtSplash = (TextView)findViewById(R.id.txtSplash);
                        txtSplash.setVisibility(View.GONE);

                    } else {

                        // Ativar a ActionBar (Botão Voltar)
                        myToolBar.setVisibility(View.VISIBLE);

                        // Same 56 dp top margin as in onPageStarted, which keeps Anuncio below the
                        // toolbar shown just above.
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) myWebViewAnuncio.getLayoutParams();
                        int pxs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
                        margins.setMargins(0, pxs, 0, 0);

                        Log.d("WebView", "Terminou de carregar página Home...");
                    }

                    if (url != null && url.startsWith(UrlHome)) {

                        myWebViewHome.setVisibility(View.VISIBLE);
                        myWebViewPoupa.setVisibility(View.GONE);
                        myWebViewAnuncio.setVisibility(View.GONE);

                    } else {

                        myWebViewPoupa.setVisibility(View.GONE);
                        myWebViewAnuncio.setVisibility(View.VISIBLE);

                    }
                }
            });

            // Anuncio keeps partner navigation inside itself. It only diverts phone links and
            // listed external links, and never changes WebViewAtivo.
            myWebViewAnuncio.setWebViewClient(new WebViewClient() {

                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Log.i("evento", "shouldOverrideUrlLoading Web2 - myWebViewAnuncio");

                    // A tel: link opens the dialer with the number filled in (ACTION_DIAL does not
                    // place the call), and Anuncio reloads its current page.
                    if (url.startsWith("tel:")) {

                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse( url ));
                        startActivity(intent);
                        // The reload runs this client's onPageStarted and onPageFinished again,
                        // which hide Anuncio and show it again if the state is still 3.
                        view.reload();

                        return true;

                    } else {

                        // A matched link has already been launched, so returning true keeps
                        // Anuncio on its page. Anything else returns false and loads in Anuncio.
                        if (VerificarLinkExterno(url) == true) {

                            return true;
                        }
                    }

                    return false;
                }

                // Mirrors Home's handler, except that a site URL moves Poupa, not Anuncio, to the
                // top.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.i("evento", "onPageStarted Web2 - myWebViewAnuncio");

                    WebView myWebViewPoupa = (WebView) findViewById(R.id.webview);
                    WebView myWebViewAnuncio = (WebView) findViewById(R.id.webviewAnuncio);

                    String UrlHome = "https://www.autoloja.example";

                    // Desativar a ActionBar (Botão Voltar)
                    Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);

                    GifImageView gifLoading = (GifImageView) findViewById(R.id.imgLoading);
                    TextView txtLoading = (TextView) findViewById(R.id.txtLoading);

                    myToolBar.setVisibility(View.GONE);

                    if (url != null && url.startsWith(UrlHome)) {
                        myWebViewPoupa.setTop(0);
                    } else {

                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) myWebViewAnuncio.getLayoutParams();
                        int pxs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
                        margins.setMargins(0, pxs, 0, 0);

                        Log.d("WebView", "Começou a carregar página do Parceiro...");
                        myWebViewAnuncio.setVisibility(View.GONE);

                        // Mais uma vez, a Mensagem de Loading
                        txtLoading.setText("Carregando o anúncio escolhido ;)");

                        gifLoading.setVisibility(View.VISIBLE);
                        txtLoading.setVisibility(View.VISIBLE);

                    }
                }

                // Acts only in state 3. In state 1 or 2 (after a back press, a title click or a
                // Home redirect) it returns without touching any view, so the views and the
                // loading indicator keep whatever state they had.
                @Override
                public void onPageFinished(WebView view, String url) {

                    // Ocultando mensagem: Carregando o anúncio escolhido ;)
                    if (WebViewAtivo == 3) {
                        Log.d("WebView", "Carregou Web2! - myWebViewAnuncio");

                        WebView myWebViewPoupa = (WebView) findViewById(R.id.webview);
                        WebView myWebViewAnuncio = (WebView) findViewById(R.id.webviewAnuncio);

                        String UrlHome = "https://www.autoloja.example";

                        // ActionBar (Botão Voltar)
                        Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);

                        GifImageView gifLoading = (GifImageView) findViewById(R.id.imgLoading);
                        TextView txtLoading = (TextView) findViewById(R.id.txtLoading);

                        gifLoading.setVisibility(View.GONE);
                        txtLoading.setVisibility(View.GONE);

                        // A site page that loads in Anuncio is shown through Poupa instead.
                        // Anuncio is hidden, the toolbar hidden and the splash views cleared;
                        // Home's visibility is left as it was.
                        if (url != null && url.startsWith(UrlHome)) {
                            myToolBar.setVisibility(View.GONE);
                            myWebViewPoupa.setTop(0);

                            ImageView imgSplash = (ImageView) findViewById(R.id.imgSplash);
                            imgSplash.setVisibility(View.GONE);

                            TextView txtSplash = (TextView) findViewById(R.id.txtSplash);
                            txtSplash.setVisibility(View.GONE);

                            Log.d("WebView", "Carregou Web2! - myWebViewAnuncio A");

                        } else {

                            // Partner page: toolbar shown and Anuncio given the 56 dp top margin
                            // below it.
                            myToolBar.setVisibility(View.VISIBLE);

                            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) myWebViewAnuncio.getLayoutParams();
                            int pxs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
                            margins.setMargins(0, pxs, 0, 0);

                            Log.d("WebView", "Terminou de carregar página do Parceiro...");
                        }

                        if (url != null && url.startsWith(UrlHome)) {

                            myWebViewPoupa.setVisibility(View.VISIBLE);
                            myWebViewAnuncio.setVisibility(View.GONE);

                            Log.d("WebView", "Carregou Web2! - myWebViewAnuncio B");

                        } else {

                            myWebViewPoupa.setVisibility(View.GONE);
                            myWebViewAnuncio.setVisibility(View.VISIBLE);

                            Log.d("WebView", "Carregou Web2! - myWebViewAnuncio C");

                        }
                    }
                }
            });

            // Invocação de Redirecionamento de Link Externo
            myWebViewPoupa.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    Log.i("evento", "shouldOverrideUrlLoading Web1 - myWebViewPoupa");
                    Log.i("evento", "URL Web1: " + url);

                    WebView myWebViewPoupa = (WebView) findViewById(R.id.webview);
                    WebView myWebViewAnuncio = (WebView) findViewById(R.id.webviewAnuncio);

                    // Both are hidden before deciding; only the external-link branch shows Poupa
                    // again right away.
                    myWebViewPoupa.setVisibility(View.GONE);
                    myWebViewAnuncio.setVisibility(View.GONE);

                    // Página Raiz da Home
                    String UrlRaiz = "https://www.autoloja.example";

                    // Verificar se a URL recebida é de um link externo
                    if (VerificarLinkExterno(url) == true) {

                        // WebView O2O ativo = Web1
                        WebViewAtivo = 2;

                        // Renderizando o WebView Poupa
                        myWebViewPoupa.setVisibility(View.VISIBLE);

                        return true;

                    } else {

                        if (url != null && url.startsWith(UrlRaiz)) {

                            return false;

                        } else {

                            Log.i("evento", "Carregar o Web2");

                            // WebView O2O ativo = Web2
                            WebViewAtivo = 3;

                            // Poupa stays hidden and Anuncio stays hidden until its onPageFinished
                            // sees state 3 and a URL off the site.
                            myWebViewAnuncio.loadUrl(url);
                            return true;
                        }
                    }
                }

                // Same pattern as Home's onPageStarted, acting on Poupa's position and Anuncio's
                // margin.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.i("evento", "onPageStarted Web1 - myWebViewPoupa");

                    WebView myWebViewPoupa = (WebView)findViewById(R.id.webview);
                    WebView myWebViewAnuncio = (WebView)findViewById(R.id.webviewAnuncio);

                    String UrlHome = "https://www.autoloja.example";

                    // Desativar a ActionBar (Botão Voltar)
                    Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);

                    GifImageView gifLoading = (GifImageView) findViewById(R.id.imgLoading);
                    TextView txtLoading = (TextView) findViewById(R.id.txtLoading);

                    myToolBar.setVisibility(View.GONE);

                    if (url != null && url.startsWith(UrlHome)) {
                        myWebViewPoupa.setTop(0);
                    } else {

                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) myWebViewAnuncio.getLayoutParams();
                        int pxs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
                        margins.setMargins(0, pxs, 0, 0);

                        Log.d("WebView", "Começou a carregar página do Parceiro...");
                        myWebViewAnuncio.setVisibility(View.GONE);

                        // Mais uma vez, a Mensagem de Loading
                        txtLoading.setText("Carregando o anúncio escolhido ;)");

                        gifLoading.setVisibility(View.VISIBLE);
                        txtLoading.setVisibility(View.VISIBLE);
                    }
                }

                // Unlike Anuncio's handler, this one has no state check: each finished Poupa page
                // clears the loading indicator and shows Poupa.
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("WebView", "Carregou Web1! - myWebViewPoupa");

                    WebView myWebViewPoupa = (WebView)findViewById(R.id.webview);
                    WebView myWebViewAnuncio = (WebView)findViewById(R.id.webviewAnuncio);

                    String UrlHome = "https://www.autoloja.example";

                    // ActionBar (Botão Voltar)
                    Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);

                    GifImageView gifLoading = (GifImageView) findViewById(R.id.imgLoading);
                    TextView txtLoading = (TextView) findViewById(R.id.txtLoading);

                    gifLoading.setVisibility(View.GONE);
                    txtLoading.setVisibility(View.GONE);

                    // Site page: toolbar hidden, Poupa at the top, splash views hidden. Any other
                    // URL shows the toolbar and sets Anuncio's margin.
                    if (url != null && url.startsWith(UrlHome)) {
                        myToolBar.setVisibility(View.GONE);
                        myWebViewPoupa.setTop(0);

                        ImageView imgSplash = (ImageView)findViewById(R.id.imgSplash);
                        imgSplash.setVisibility(View.GONE);

                        TextView txtSplash = (TextView)findViewById(R.id.txtSplash);
                        txtSplash.setVisibility(View.GONE);

                    } else {

                        myToolBar.setVisibility(View.VISIBLE);
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) myWebViewAnuncio.getLayoutParams();
                        int pxs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
                        margins.setMargins(0, pxs, 0, 0);

                        Log.d("WebView", "Terminou de carregar página do Parceiro...");
                    }

                    // myWebViewHome here is the final local captured from onCreate. Whatever the
                    // URL, Poupa is shown alone when it finishes a page.
                    myWebViewHome.setVisibility(View.GONE);
                    myWebViewPoupa.setVisibility(View.VISIBLE);
                    myWebViewAnuncio.setVisibility(View.GONE);
                }
            });
        }
    }

    // Abre links externos (redes sociais, parceiros) no Browser ou App próprio
    private boolean VerificarLinkExterno(String url) {

        if (url != null && (url.startsWith("https://www.facebook.com/Auto-Loja-000000000000000")
           || url.startsWith("https://www.instagram.com")
           || url.startsWith("https://twitter.com/_autoloja")
           || url.startsWith("https://www.linkedin.com/company/autoloja")
           || url.startsWith("https://www.youtube.com/channel")
           || url.startsWith("https://adbutler")
           || url.startsWith("https://www.checkauto.com.br")
           || url.startsWith("https://www.autoloja.example/tunel-tempo?"))) {

            Log.i("evento", "Abrindo link no Browser ou App próprio.");

            // ACTION_VIEW lets the system pick a browser or an app for the link. The caller gets
            // true and must not load the URL again.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

            return true;

        } else {

            // No match: nothing is launched and the caller decides where the URL loads.
            return false;
        }
    }

    // Web View Client
    public class GeoWebViewClient extends WebViewClient {

        /**
         * Loads every clicked URL in the same view and returns true, so navigation never leaves
         * that WebView and no link is filtered.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.i("evento", "Clicking a hyperlink GeoWebViewClient");

            view.loadUrl(url);
            return true;
        }
    }

    // Web Chrome Client WebView
    public class GeoWebChromeClient extends WebChromeClient {
        /**
         * Allows location only when isOrigemHome accepts the origin. Passing false for retain
         * means the answer is not remembered, so the next request from that origin calls this
         * method again.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            Log.i("evento", "Callback GeoWebViewClient");

            callback.invoke(origin, isOrigemHome(origin), false);
        }

        private boolean isOrigemHome(String origin) {
            if (origin == null) {
                return false;
            }
            Uri uri = Uri.parse(origin);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "www.autoloja.example".equalsIgnoreCase(uri.getHost());
        }
    }
}

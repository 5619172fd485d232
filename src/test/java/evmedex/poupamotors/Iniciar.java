/*
 * Builds MainActivity through its full startup sequence under Robolectric and prints, rather than
 * asserts, what a launcher start produces: each visible WebView with its last loaded URL, the
 * activity started on top, and the WebViewAtivo state.
 */
package evmedex.poupamotors;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Inicia o app no seu host (Robolectric) como um launcher o faria e mostra o que aparece.
// Rodar com: mvn -q test -Dtest=Iniciar
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    public void iniciar() {
        MainActivity atividade = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int id : new int[]{ R.id.webviewHome, R.id.webview, R.id.webviewAnuncio }) {
            WebView webView = (WebView) atividade.findViewById(id);
            if (webView.getVisibility() == View.VISIBLE) {
                System.out.println("WebView visível: " + atividade.getResources().getResourceEntryName(id)
                        + " com " + shadowOf(webView).getLastLoadedUrl());
            }
        }
        // getNextStartedActivity removes the intent from the queue and returns null when nothing
        // was started, in which case the next line would throw.
        Intent aberta = shadowOf(atividade).getNextStartedActivity();
        System.out.println("Aberta por cima: " + aberta.getComponent().getClassName());
        System.out.println("WebViewAtivo: " + atividade.WebViewAtivo);
    }
}

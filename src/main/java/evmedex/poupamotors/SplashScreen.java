/*
 * Shows the splash layout and closes itself after TEMPO_SPLASH milliseconds by posting finish() to
 * the main looper, so the activity underneath becomes visible again.
 */
package evmedex.poupamotors;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {

    // Tempo do Splash na tela, em milissegundos
    static final int TEMPO_SPLASH = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Fechar o Splash sozinho: a MainActivity, já aberta por baixo, aparece
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, TEMPO_SPLASH);
    }
}

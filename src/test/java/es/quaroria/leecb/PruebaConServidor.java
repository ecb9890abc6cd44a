package es.quaroria.leecb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cine.ServidorCine;

/**
 * Runs the app against the servers' stand-in in stubs/cine, reached as the configured IP and,
 * for other hosts, as the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaConServidor {
	ServidorCine servidor;
	int puerto;

	@Before
	public void arrancaServidor() throws Exception {
		Global g = Global.getInstance();
		// Global is a singleton that outlives each test; clearing it keeps one test's settings out
		// of the next.
		g.setIPServidor("");
		g.setTerminal("");
		g.setFuncion("");
		servidor = new ServidorCine(Path.of("stubs/cine/datos.txt"));
		puerto = servidor.start(0);
		// Set only after start, once the port is known. These are JVM-wide properties, so they are
		// cleared after every test.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(puerto));
	}

	@After
	public void paraServidor() {
		servidor.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Saves the settings as the Configurar screen writes them. */
	void configura(String funcion) throws Exception {
		// Mode 0 is MODE_PRIVATE, which overwrites any file left from earlier in the test.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("registro.dat", 0)) {
			out.write(("127.0.0.1:" + puerto + "/T1/" + funcion + "/").getBytes());
		}
	}

	InicioYLector inicio() {
		return Robolectric.buildActivity(InicioYLector.class).setup().get();
	}

	/** Opens the screen that the package manager resolves the intent to, as Android would. */
	Activity abre(Intent intent) throws Exception {
		assertNotNull("no screen was started", intent);
		// Resolving through the package manager fails the test if no declared screen handles the
		// intent.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("nothing resolves " + intent, info);
		Class<? extends Activity> clase = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// The copy keeps any change the opened screen makes to its intent off the one the caller
		// holds.
		return Robolectric.buildActivity(clase, new Intent(intent)).setup().get();
	}

	/** Clicks the button that shows this word, through its android:onClick. */
	void pulsa(Activity a, String texto) {
		// Searches the whole window and returns the first button, in layout order, whose text is
		// exactly this word.
		Button b = busca(a.getWindow().getDecorView(), texto);
		assertNotNull("no button " + texto, b);
		b.performClick();
	}

	private Button busca(View v, String texto) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(texto)) return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = busca(((ViewGroup) v).getChildAt(i), texto);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** Hands the scanner's reading back to the screen that started it. */
	void escanea(Activity a, String codigo) {
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull("no scan was started", scan);
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// Answers with SCAN_RESULT, the extra in which the ZXing SCAN intent returns the read
		// code.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codigo));
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

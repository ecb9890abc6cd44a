/*
 * Covers the start screen and the configuration screen. Settings live in registro.dat as
 * IP/terminal/function/. The start screen shows them and, for a CANJEADOR terminal, moves straight
 * on to the user reader. Configurar checks the fields, writes the file and returns a result. The
 * start screen takes the new settings into Global only when it receives that result, and a
 * cancelled result closes it.
 */
package es.quaroria.leecb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the start screen and the terminal's configuration. */
public class InicioYConfigurarTest extends PruebaConServidor {

	@Test
	public void laInicioMuestraLaConfiguracionYUnCanjeadorPasaALeerUsuarios() throws Exception {
		configura("LECTOR");
		InicioYLector lector = inicio();
		// The labels show the IP with its port and the terminal from registro.dat. A LECTOR
		// terminal stays on the start screen and starts nothing.
		assertEquals("127.0.0.1:" + puerto, texto(lector, R.id.lblIP1));
		assertEquals("T1", texto(lector, R.id.lblTerm1));
		assertNull(shadowOf(lector).getNextStartedActivity());

		configura("CANJEADOR");
		// With CANJEADOR saved, the start screen starts the user reader at once, and that screen
		// shows the same terminal.
		Activity usuarios = abre(shadowOf(inicio()).getNextStartedActivity());
		assertTrue(usuarios instanceof LeerUsuarioMiCine);
		assertEquals("T1", texto(usuarios, R.id.lblTerm1));
	}

	@Test
	public void configurarRechazaLaIPVaciaYGrabaLoQueLeeLaInicio() throws Exception {
		InicioYLector lector = inicio();
		// Global was cleared before the test and nothing has been saved, so reading is refused
		// until the terminal is configured.
		pulsa(lector, "Capturar código");
		assertEquals("Debe configurar el terminal.", ShadowToast.getTextOfLatestToast());

		pulsa(lector, "Configurar");
		// Configurar is started for a result; the intent is kept so the result can be handed back
		// later.
		Intent pedida = shadowOf(lector).getNextStartedActivityForResult().intent;
		Activity conf = abre(pedida);
		assertTrue(conf instanceof Configurar);
		((EditText) conf.findViewById(R.id.txtTerminal)).setText("t2");
		pulsa(conf, "Aceptar");
		// A terminal with no IP is refused, and the screen stays open.
		assertEquals("Debe rellenar la IP.", ShadowToast.getTextOfLatestToast());
		assertFalse(conf.isFinishing());

		((EditText) conf.findViewById(R.id.txtIP)).setText("127.0.0.1:" + puerto);
		((RadioButton) conf.findViewById(R.id.Canjeador)).setChecked(true);
		pulsa(conf, "Aceptar");
		assertTrue(conf.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("registro.dat")) {
			// The terminal typed as t2 is saved uppercased, and the Canjeador radio gives
			// CANJEADOR; each field is followed by a slash.
			assertEquals("127.0.0.1:" + puerto + "/T2/CANJEADOR/", new String(in.readAllBytes()));
		}

		// Handing the OK result back makes the start screen load the saved values into Global and
		// stay open.
		shadowOf(lector).receiveResult(pedida, Activity.RESULT_OK, null);
		assertFalse(lector.isFinishing());
		assertEquals("127.0.0.1:" + puerto, Global.getInstance().getIPServidor());
		assertEquals("T2", Global.getInstance().getTerminal());
		assertEquals("CANJEADOR", Global.getInstance().getFuncion());
	}

	@Test
	public void cancelarLaConfiguracionCierraLaPantallaQueLaPidio() throws Exception {
		InicioYLector lector = inicio();
		pulsa(lector, "Configurar");
		Intent pedida = shadowOf(lector).getNextStartedActivityForResult().intent;
		Activity conf = abre(pedida);
		pulsa(conf, "Cancelar");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());
		// A cancelled configuration makes the screen that asked for it finish.
		shadowOf(lector).receiveResult(pedida, Activity.RESULT_CANCELED, null);
		assertTrue(lector.isFinishing());
	}
}

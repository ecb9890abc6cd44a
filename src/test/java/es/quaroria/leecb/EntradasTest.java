/*
 * Reads tickets from the start screen, either by typing an 8-character locator or by a scan result
 * handed back through escanea. It checks the ticket screen that opens, or the pass screen when the
 * code starts with B. On the first read of a sale, the server records the terminal that read it.
 * Later reads of the same locator are answered with a message naming that terminal.
 */
package es.quaroria.leecb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: tickets read by scan or by locator, shown on the ticket screen. */
public class EntradasTest extends PruebaConServidor {

	/**
	 * Types the locator, presses the read button and creates the activity that press started; abre
	 * fails the test if none was started.
	 */
	private Activity leeLocalizador(InicioYLector lector, String localizador) throws Exception {
		((EditText) lector.findViewById(R.id.txtLocalizador)).setText(localizador);
		pulsa(lector, "Leer localizador");
		return abre(shadowOf(lector).getNextStartedActivity());
	}

	@Test
	public void unLocalizadorMuestraButacasPreciosYExtrasEnTandas() throws Exception {
		configura("LECTOR");
		Activity datos = leeLocalizador(inicio(), "12345678");
		assertTrue(datos instanceof MostrarDatosEntradas);
		assertEquals("LA ISLA", texto(datos, R.id.tituloPelicula));
		// Only seat rows are counted: the server counts items whose extra flag is N, so this
		// sale's extras add nothing to the 2.
		assertEquals("Número de entradas : 2", texto(datos, R.id.NumEntradas));
		assertEquals("SALA : 1", texto(datos, R.id.Sala));
		assertEquals("HORA : 20:00", texto(datos, R.id.Hora));
		assertEquals("5-7", texto(datos, R.id.butaca1));
		assertEquals(Color.BLACK, ((TextView) datos.findViewById(R.id.precio1)).getCurrentTextColor());
		assertEquals("5.00", texto(datos, R.id.precio2));
		assertEquals(Color.RED, ((TextView) datos.findViewById(R.id.precio2)).getCurrentTextColor());
		// Extras take no seat row; they are counted in runs of the same description.
		assertEquals(View.INVISIBLE, datos.findViewById(R.id.butaca3).getVisibility());
		// Consecutive items with the same description are merged: two PALOMITAS extras in a row
		// become one line with count 2, and the unused third line is hidden.
		assertEquals("2 x PALOMITAS", texto(datos, R.id.adicional1));
		assertEquals("1 x REFRESCO", texto(datos, R.id.adicional2));
		assertEquals(View.INVISIBLE, datos.findViewById(R.id.adicional3).getVisibility());
		assertEquals(View.INVISIBLE, datos.findViewById(R.id.mensaje).getVisibility());
		// The read is recorded under T1, the terminal that configura saved.
		assertEquals("T1", servidor.ventas.get("12345678").leidaEn);

		pulsa(datos, "Salir");
		assertTrue(datos.isFinishing());
	}

	@Test
	public void unCodigoEscaneadoAbreSusEntradasYUnoConBAbreElBono() throws Exception {
		configura("LECTOR");
		InicioYLector lector = inicio();
		pulsa(lector, "Capturar código");
		// escanea checks that the press started the scanner intent, then hands back this code as
		// SCAN_RESULT.
		escanea(lector, "87654321");
		Activity datos = abre(shadowOf(lector).getNextStartedActivity());
		assertEquals("EL FARO", texto(datos, R.id.tituloPelicula));
		assertEquals("7-9", texto(datos, R.id.butaca1));
		assertEquals("T1", servidor.ventas.get("87654321").leidaEn);

		pulsa(lector, "Capturar código");
		escanea(lector, "B5002");
		// A code starting with B opens the pass screen instead, with the letter dropped: the pass
		// shown is 5002.
		Activity bono = abre(shadowOf(lector).getNextStartedActivity());
		assertTrue(bono instanceof DatosBono);
		assertEquals("5002", texto(bono, R.id.bono));
		assertEquals("BONO 5 SESIONES", texto(bono, R.id.tipoBono));
	}

	@Test
	public void leerOtraVezElMismoLocalizadorMuestraElMensajeDelServidor() throws Exception {
		configura("LECTOR");
		InicioYLector lector = inicio();
		leeLocalizador(lector, "12345678");
		// The first read set the sale's terminal, so the second read gets the already-read text,
		// and the screen shows it in a visible message line.
		Activity otraVez = leeLocalizador(lector, "12345678");
		assertEquals(View.VISIBLE, otraVez.findViewById(R.id.mensaje).getVisibility());
		assertEquals("ENTRADAS YA LEIDAS EN TERMINAL T1", texto(otraVez, R.id.mensaje));
	}

	@Test
	public void unLocalizadorQueNoTieneOchoCaracteresNoSeEnvia() throws Exception {
		configura("LECTOR");
		InicioYLector lector = inicio();
		((EditText) lector.findViewById(R.id.txtLocalizador)).setText("1234567");
		pulsa(lector, "Leer localizador");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dene introducir un localizador de 8"));
		// No activity is started and no sale on the server has a reading terminal, so nothing was
		// sent.
		assertNull(shadowOf(lector).getNextStartedActivity());
		assertTrue(servidor.ventas.values().stream().allMatch(v -> v.leidaEn == null));
	}
}

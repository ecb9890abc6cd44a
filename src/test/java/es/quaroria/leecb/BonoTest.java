/*
 * Drives the pass screen against the local test server. Each test opens the screen from the start
 * screen with a pass number, works its type and session pickers and its redeem button, then checks
 * the screen, the toasts and the server's pass and usage maps. The server keeps two counts:
 * entries left per pass type, and entries used per pass, room and time. A successful redemption
 * lowers the first and raises the second by the same number. A refused one leaves both as seeded.
 */
package es.quaroria.leecb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5: redeeming entries of a pass. */
public class BonoTest extends PruebaConServidor {

	/**
	 * Saves reader settings, builds the start screen, types the pass number and presses Bono, then
	 * creates the activity that press started. The tests read session data right after this
	 * returns, so the screen has its server data once set up.
	 */
	private Activity abreBono(String bono) throws Exception {
		configura("LECTOR");
		InicioYLector lector = inicio();
		((EditText) lector.findViewById(R.id.txtBono)).setText(bono);
		pulsa(lector, "Bono");
		return abre(shadowOf(lector).getNextStartedActivity());
	}

	/** Taps the field, picks an item (none if -1) in the dialog it opens and accepts it. */
	private void elige(Activity bono, int campo, int item) {
		bono.findViewById(campo).performClick();
		// The click must have opened a dialog; getLatestDialog gives the most recent one shown.
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// With item -1 no row is clicked and OK is pressed on the dialog as it stands; this is how
		// an empty session list is accepted.
		if (item >= 0) shadowOf(dialogo).clickOnItem(item);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the click handlers posted to the main thread, so the fields are
		// updated before the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void seEligenTipoYSesionYSeCanjeanEntradas() throws Exception {
		Activity bono = abreBono("5001");
		assertEquals("Seleccione tipo bono", texto(bono, R.id.tipoBono));
		// The last session with entries used is preselected.
		assertEquals("20:30", texto(bono, R.id.Sesion));
		assertEquals("ENTRADAS VENDIDAS: 2", texto(bono, R.id.mensaje));

		// Item 1 is the second type in the server's order for pass 5001. The assertions show this
		// is BONO INFANTIL with 2 entries left.
		elige(bono, R.id.tipoBono, 1);
		assertEquals("BONO INFANTIL", texto(bono, R.id.tipoBono));
		assertEquals("2", texto(bono, R.id.entradasDisp));
		// Picking the third session shows that session's film and hides the message line, which
		// held the used count of the preselected session.
		elige(bono, R.id.Sala, 2);
		assertEquals("LA NOCHE", texto(bono, R.id.Pelicula));
		assertEquals(View.INVISIBLE, bono.findViewById(R.id.mensaje).getVisibility());

		((EditText) bono.findViewById(R.id.Entradas)).setText("2");
		pulsa(bono, "Canjear");
		assertEquals("Entradas canjeadas", ShadowToast.getTextOfLatestToast());
		// Only a successful redemption closes the screen; the failing cases below check that it
		// stays open.
		assertTrue(bono.isFinishing());
		// The 2 entries left minus the 2 redeemed gives 0 for type 2. The server adds the same 2
		// to the count kept under pass 5001, room 3, time 22:15.
		assertEquals(0, servidor.bonos.get("5001").get("2").entradas);
		assertEquals(2, (int) servidor.usos.get("5001|3|22:15"));
	}

	@Test
	public void sinTipoOSinEntradasNoSeCanjeaNada() throws Exception {
		Activity bono = abreBono("5001");
		((EditText) bono.findViewById(R.id.Entradas)).setText("1");
		// With no type picked, the toast asks for one even though a count is filled in.
		pulsa(bono, "Canjear");
		assertEquals("Debe seleccionar un tipo de bono", ShadowToast.getTextOfLatestToast());

		elige(bono, R.id.tipoBono, 0);
		((EditText) bono.findViewById(R.id.Entradas)).setText("");
		pulsa(bono, "Canjear");
		assertEquals("Debe rellenar el número de entradas", ShadowToast.getTextOfLatestToast());
		assertFalse(bono.isFinishing());
		assertEquals(8, servidor.bonos.get("5001").get("1").entradas);
	}

	@Test
	public void sinSesionesElDialogoVacioNoCierraLaPantallaYNoSeCanjea() throws Exception {
		// With no sessions on the server, the session picker opens with no rows.
		servidor.sesiones.clear();
		Activity bono = abreBono("5001");
		// Accepting the empty picker leaves the screen in use, so a type can still be picked
		// afterwards.
		elige(bono, R.id.Sala, -1);
		elige(bono, R.id.tipoBono, 0);
		((EditText) bono.findViewById(R.id.Entradas)).setText("1");
		pulsa(bono, "Canjear");
		// A form with a type and a count but no session gets this toast, and type 1 keeps its 8
		// entries.
		assertEquals("No hay sesión", ShadowToast.getTextOfLatestToast());
		assertEquals(8, servidor.bonos.get("5001").get("1").entradas);
	}

	@Test
	public void pedirMasEntradasDeLasQueQuedanMuestraElMensajeDelServidor() throws Exception {
		Activity bono = abreBono("5001");
		elige(bono, R.id.tipoBono, 1);
		((EditText) bono.findViewById(R.id.Entradas)).setText("3");
		// Asking for 3 entries against the 2 left fails the server's n > entradas check, and the
		// server's error text is shown as the toast. The 2 left and the 2 used at 20:30 in room 2
		// stay unchanged.
		pulsa(bono, "Canjear");
		assertEquals("QUEDAN 2 ENTRADAS EN EL BONO", ShadowToast.getTextOfLatestToast());
		assertFalse(bono.isFinishing());
		assertEquals(2, servidor.bonos.get("5001").get("2").entradas);
		assertEquals(2, (int) servidor.usos.get("5001|2|20:30"));
	}

	@Test
	public void unBonoDesconocidoNoSeEncuentra() throws Exception {
		// Pass 9999 has no types on the server, so the screen shows its not-found text in the
		// message line and makes that line visible.
		Activity bono = abreBono("9999");
		assertEquals("BONO NO ENCONTRADO", texto(bono, R.id.mensaje));
		assertEquals(View.VISIBLE, bono.findViewById(R.id.mensaje).getVisibility());
	}
}

/*
 * Tests the loyalty side. The user reader sends a scanned device code for the terminal. The redeem
 * screen lists recent sales, lets a sale not yet redeemed be picked and scans the user's device.
 * It then redeems the sale first at the cinema and then on the loyalty server, which adds the
 * sale's euros to that user's balance. The loyalty server's address comes from a directory page on
 * another host, reached through the JVM proxy settings. The last test points those settings at
 * nothing, then at an error page.
 */
package es.quaroria.leecb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: loyalty users identified at the terminal, and sales redeemed for them. */
public class MiCineTest extends PruebaConServidor {

	/**
	 * Saves LECTOR settings and builds the start screen, which loads them into Global, then opens
	 * the redeem screen by its intent action. The tests read the sale list right after this
	 * returns.
	 */
	private Activity canjeador() throws Exception {
		configura("LECTOR");
		inicio();
		return abre(new Intent("es.quaroria.leecb.Canjeador"));
	}

	/**
	 * Each sale row's views are found by tag, such as hora1 or euros2, inside the NumLoc
	 * container.
	 */
	private static TextView venta(Activity canjeador, String tag) {
		return (TextView) canjeador.findViewById(R.id.NumLoc).findViewWithTag(tag);
	}

	@Test
	public void unCanjeadorIdentificaAlUsuarioEscaneado() throws Exception {
		configura("CANJEADOR");
		Activity usuarios = abre(shadowOf(inicio()).getNextStartedActivity());
		pulsa(usuarios, "Capturar usuario");
		escanea(usuarios, "DEV-ANA");
		assertEquals("Identificación enviada.", ShadowToast.getTextOfLatestToast());
		// The server stores the device against terminal T1, and only when it knows the device.
		assertEquals("DEV-ANA", servidor.identificados.get("T1"));

		pulsa(usuarios, "Capturar usuario");
		// The server refuses an unknown device, and the screen shows the same failure toast as a
		// failed local redemption.
		escanea(usuarios, "DEV-NADIE");
		assertEquals("Fallo canjeando venta local.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unaVentaSeCanjeaEnElCineYSeAbonaAlUsuario() throws Exception {
		Activity canjeador = canjeador();
		// Rows are ordered by group id, highest first. Amounts use a comma as decimal separator,
		// and hora4 is red as an already redeemed sale.
		assertEquals("17:50", venta(canjeador, "hora1").getText().toString());
		assertEquals(Color.WHITE, venta(canjeador, "hora1").getCurrentTextColor());
		assertEquals("20,50", venta(canjeador, "euros2").getText().toString());
		assertEquals(Color.RED, venta(canjeador, "hora4").getCurrentTextColor());

		// Clicking a sale not yet redeemed starts the scan, and the scanned device is the one
		// credited.
		venta(canjeador, "hora2").performClick();
		escanea(canjeador, "DEV-LUIS");
		assertTrue(servidor.ventas.get("12345678").canjeada);
		assertEquals(new BigDecimal("25.00"), servidor.saldos.get("DEV-LUIS"));
	}

	@Test
	public void unCanjeFallidoNoAbonaNadaYSeAvisa() throws Exception {
		Activity canjeador = canjeador();
		venta(canjeador, "hora4").performClick();
		// A row shown as redeemed starts no scan.
		assertNull(shadowOf(canjeador).getNextStartedActivityForResult());

		// Redeemed at another terminal after the list was read.
		servidor.ventas.get("87654321").canjeada = true;
		// The row still shows the sale as free, so the scan starts. The cinema then refuses a
		// second redemption and no euros are added.
		venta(canjeador, "hora1").performClick();
		escanea(canjeador, "DEV-ANA");
		assertEquals("Fallo canjeando venta local.", ShadowToast.getTextOfLatestToast());
		assertEquals(new BigDecimal("0.00"), servidor.saldos.get("DEV-ANA"));

		// The loyalty server does not know the device: the sale is redeemed at the cinema only.
		venta(canjeador, "hora3").performClick();
		escanea(canjeador, "DEV-NADIE");
		// The cinema redemption does not check the device, so the sale is marked redeemed; only
		// the loyalty server rejects the unknown device.
		assertTrue(servidor.ventas.get("10000010").canjeada);
		assertEquals("Fallo canjeando venta en servidor.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cadaLecturaDeVentasListaLasAnteriores() throws Exception {
		Activity canjeador = canjeador();
		// The first read fills all ten rows.
		assertEquals("16:20", venta(canjeador, "hora10").getText().toString());
		// The second read lists sales older than the ten shown: the server returns only group ids
		// below the one sent, and two remain here, so row 3 is hidden.
		pulsa(canjeador, "Leer ventas");
		assertEquals("16:10", venta(canjeador, "hora1").getText().toString());
		assertEquals("16:05", venta(canjeador, "hora2").getText().toString());
		assertEquals(Color.RED, venta(canjeador, "hora2").getCurrentTextColor());
		assertEquals(View.INVISIBLE, venta(canjeador, "hora3").getVisibility());
	}

	@Test
	public void sinElDirectorioElCanjeadorSeCierra() throws Exception {
		// The port is taken and then released, so nothing listens on it and the directory request
		// through the proxy cannot connect.
		try (ServerSocket libre = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(libre.getLocalPort()));
		}
		Activity canjeador = canjeador();
		// The failure shows as a toast and the redeem screen closes.
		assertEquals("Error:1", ShadowToast.getTextOfLatestToast());
		assertTrue(canjeador.isFinishing());

		// A directory that answers with an error status; as on a device, an exception that
		// leaves a background task ends the app.
		HttpServer directorio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		directorio.createContext("/", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
		directorio.start();
		System.setProperty("http.proxyPort", String.valueOf(directorio.getAddress().getPort()));
		List<Thread> hilos = new CopyOnWriteArrayList<>();
		List<Throwable> fallos = new CopyOnWriteArrayList<>();
		// Runs AsyncTask work on real threads that collect their uncaught exceptions, so the check
		// below can tell whether a failure escaped a task.
		ShadowPausedAsyncTask.overrideExecutor(tarea -> {
			Thread hilo = new Thread(tarea);
			hilo.setUncaughtExceptionHandler((h, e) -> fallos.add(e));
			hilos.add(hilo);
			hilo.start();
		});
		canjeador = canjeador();
		// Joining waits for every task to end before the directory is stopped and the results are
		// checked.
		for (Thread hilo : hilos) hilo.join();
		directorio.stop(0);
		// No exception escaped, and the 500 status ends the same way as the refused connection.
		assertEquals(List.of(), fallos);
		assertEquals("Error:1", ShadowToast.getTextOfLatestToast());
		assertTrue(canjeador.isFinishing());
	}
}

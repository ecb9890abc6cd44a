/*
 * Shows the voucher passed in the "bono" extra, asks the server for its types and its sessions,
 * lets the user pick one of each, and redeems a number of tickets against them. onCreate makes two
 * web-service calls in order, and the sessions are fetched only after the types call answers OK. A
 * single type or session is shown fixed, while several fill descBonos or descSesiones for the pick
 * dialogs. clkTipoBono and clkSesion store the tapped index, and their Aceptar handlers turn it
 * into tipoBonoSeleccionado, salaSeleccionada and sesionSeleccionada. clkCanjear checks the screen
 * and sends those fields with the typed count to the redeem call, closing the screen on success.
 */
package es.quaroria.leecb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DatosBono extends AppCompatActivity {
	/**
	 * Voucher code from the intent extra; it is shown on screen and passed to every service call
	 * here.
	 */
	String bono;
	/**
	 * Type code sent on redemption; while several types exist and none is chosen, it holds the
	 * prompt text instead of a code.
	 */
	String tipoBonoSeleccionado;
	/**
	 * Entries available for the chosen type; it is set only from the type dialog.
	 */
	String numEntradasDisponibles;
	/**
	 * HORA and SALA of the chosen session, both sent on redemption.
	 */
	String sesionSeleccionada;
	String salaSeleccionada;
	Global g = Global.getInstance();
	/**
	 * Kept so that a dialog index can be mapped back to its XML element.
	 */
	NodeList listaTipos,listaSesiones;
	/**
	 * Dialog indexes; -1 means nothing has been tapped in the open dialog.
	 */
	int indBonoSeleccionado;
	int indSesionSeleccionada;
	/**
	 * Dialog labels, index-aligned with listaTipos and listaSesiones; they are built only when
	 * there is more than one item.
	 */
	String[] descBonos;
	String[] descSesiones;
	Util utl = new Util(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datos_bono);
		String err;
		Element ele;
		String xml;
		Bundle extras = getIntent().getExtras();
		bono = extras.getString("bono");
		TextView txt = (TextView) findViewById(R.id.bono);
		txt.setText(bono);
		txt = (TextView) findViewById(R.id.Entradas);
		// Selecting all on focus lets a new count replace the old one when typed.
		txt.setSelectAllOnFocus(true);
		txt = (TextView) findViewById(R.id.mensaje);
		// The message line stays hidden until there is a sold count or a not-found result to show.
		txt.setVisibility(View.INVISIBLE);
		AccesoWS accWS = new AccesoWS(DatosBono.this);
		// The reply is XML text whose MSG element carries RES; only RES equal to "OK" counts as
		// success.
		xml= accWS.ws_DameTiposBono(g.getIPServidor(),bono);
		// err starts empty, so a reply with no MSG element falls through to the not-found branch.
		err = "";
		ele = utl.dameElemento("MSG",xml);
		if (ele !=null){
			err = utl.getTagValue("RES",ele);
		}
		if (err.equals("OK")) { // La llamada ha sido bien
			Element tipos  = utl.dameElemento("BONOS",xml);
			if (tipos == null){
				Toast.makeText(getApplicationContext(),
						"Error accediendo a datos del bono", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			listaTipos  = tipos.getElementsByTagName("BONO");
			TextView txtTipo = (TextView) findViewById(R.id.tipoBono);
			TextView txtNumEntradas = (TextView) findViewById(R.id.entradasDisp);
			// With exactly one type there is nothing to choose, so the views are filled and made
			// unclickable.
			if (listaTipos.getLength() == 1) {
				tipoBonoSeleccionado = utl.getTagValue("TIPO",(Element) listaTipos.item(0));
				txtTipo.setText(utl.getTagValue("DESC",(Element) listaTipos.item(0)));
				txtTipo.setClickable(false);
				txtNumEntradas.setText(utl.getTagValue("ENT",(Element) listaTipos.item(0)));
				txtNumEntradas.setClickable(false);
			}
			else{
				descBonos = new String[listaTipos.getLength()];
				for(int i=0;i < listaTipos.getLength() ;i++){
					descBonos[i]= utl.getTagValue("DESC",(Element) listaTipos.item(i));
				}
				// The prompt goes into both the field and the view; clkCanjear refuses to redeem
				// while the view text starts with "Sele".
				tipoBonoSeleccionado = "Seleccione tipo bono";
				txtTipo.setText(tipoBonoSeleccionado);
				txtTipo.setClickable(true);
				txtNumEntradas.setText("");
				txtNumEntradas.setClickable(false);
			}
			//Sacamos las sesiones posibles
			xml= accWS.ws_DameSesionesActuales(g.getIPServidor(),bono);
			ele = utl.dameElemento("MSG",xml);
			if (ele !=null){
				err = utl.getTagValue("RES",ele);
			}
			if (err.equals("OK")) { // La llamada ha sido bien
				Element sesiones  = utl.dameElemento("SESIONES",xml);
				if (sesiones == null){
					Toast.makeText(getApplicationContext(),
							"Error accediendo a datos sesiones", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				listaSesiones  = sesiones.getElementsByTagName("SESION");
				TextView txtSala = (TextView) findViewById(R.id.Sala);
				TextView txtSesion = (TextView) findViewById(R.id.Sesion);
				TextView txtPeli = (TextView) findViewById(R.id.Pelicula);
				int numUsos;
				// With one session it is shown as is, and its USOS count decides whether the sold
				// message appears.
				if (listaSesiones.getLength() == 1) {
					salaSeleccionada = utl.getTagValue("SALA",(Element) listaSesiones.item(0));
					txtSala.setText(salaSeleccionada);
					txtSala.setClickable(false);
					sesionSeleccionada = utl.getTagValue("HORA",(Element) listaSesiones.item(0));
					txtSesion.setText(sesionSeleccionada);
					txtSesion.setClickable(false);
					txtPeli.setText(utl.getTagValue("PELI",(Element) listaSesiones.item(0)));
					txtPeli.setClickable(false);
					// USOS is parsed as an integer; any value above zero is reported as tickets
					// already sold.
					numUsos = Integer.parseInt(utl.getTagValue("USOS",(Element) listaSesiones.item(0)));
					if (numUsos>0){
						TextView txt1 = (TextView) findViewById(R.id.mensaje);
						txt1.setText("ENTRADAS VENDIDAS: "+String.valueOf(numUsos));
						txt1.setVisibility(View.VISIBLE);
					}
					else{
						TextView txt1 = (TextView) findViewById(R.id.mensaje);
						txt1.setVisibility(View.INVISIBLE);
					}
				}
				else{
					// With several sessions, each label is built as "SALA - HORA" with PELI on a
					// second line, and the last session with USOS above zero is preselected. For
					// USOS of 0, 3 and 2 the loop ends with indSelec 2 and numUsosSelec 2; if none
					// is above zero, index 0 is shown and the message is hidden.
					numUsos = 0;
					int numUsosSelec = 0;
					int indSelec = 0;
					descSesiones = new String[listaSesiones.getLength()];
					for(int i=0;i < listaSesiones.getLength() ;i++){
						descSesiones[i]= utl.getTagValue("SALA",(Element) listaSesiones.item(i))+" - "+
								utl.getTagValue("HORA",(Element) listaSesiones.item(i))+"\n"+
								utl.getTagValue("PELI",(Element) listaSesiones.item(i));
						numUsos = Integer.parseInt(utl.getTagValue("USOS",(Element) listaSesiones.item(i)));
						// Se preselecciona la última sesión con entradas vendidas
						if (numUsos>0) {
							indSelec = i;
							numUsosSelec = numUsos;
						}
					}
					salaSeleccionada = utl.getTagValue("SALA",(Element) listaSesiones.item(indSelec));
					txtSala.setText(salaSeleccionada);
					// The views stay clickable so that tapping them opens clkSesion.
					txtSala.setClickable(true);
					sesionSeleccionada = utl.getTagValue("HORA",(Element) listaSesiones.item(indSelec));
					txtSesion.setText(sesionSeleccionada);
					txtSesion.setClickable(true);
					txtPeli.setText(utl.getTagValue("PELI",(Element) listaSesiones.item(indSelec)));
					txtPeli.setClickable(true);
					if (numUsosSelec>0){
						TextView txt1 = (TextView) findViewById(R.id.mensaje);
						txt1.setText("ENTRADAS VENDIDAS: "+String.valueOf(numUsosSelec));
						txt1.setVisibility(View.VISIBLE);
					}
					else{
						TextView txt1 = (TextView) findViewById(R.id.mensaje);
						txt1.setVisibility(View.INVISIBLE);
					}
				}
			}
			else{
				// A failed sessions call only shows a toast, and the screen stays open with the
				// type data filled in.
				Toast.makeText(getApplicationContext(),
						"Error accediendo a datos de sesiones:"+err, Toast.LENGTH_LONG).show();
			}
		}
		else{
			// Reached when the types call has no MSG element or RES is not "OK".
			TextView txt1 = (TextView) findViewById(R.id.mensaje);
			txt1.setText("BONO NO ENCONTRADO");
			txt1.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Each opening resets the index, so a tap from an earlier dialog is not reused.
	 */
	public void clkTipoBono(View v){
		indBonoSeleccionado = -1;
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle("Seleccione Tipo de Bono:"); 
		build.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button){
				// Each dialog starts with no type chosen, so accepting without tapping changes nothing.
				if (indBonoSeleccionado != -1 ){
					TextView txtView = (TextView) findViewById(R.id.tipoBono);
					txtView.setText(descBonos[indBonoSeleccionado]);
					// The type code and available entries are read from the same element as the
					// label shown.
					tipoBonoSeleccionado = utl.getTagValue("TIPO",(Element) listaTipos.item(indBonoSeleccionado));
					numEntradasDisponibles = utl.getTagValue("ENT",(Element) listaTipos.item(indBonoSeleccionado));
					txtView = (TextView) findViewById(R.id.entradasDisp);
					txtView.setText(numEntradasDisponibles.toString());
				}
			}
		});
		// Initial checked item -1 shows no preselection, as the index field holds none.
		build.setSingleChoiceItems(descBonos,-1, new DialogInterface.OnClickListener() {
			// The tap is only stored here; it takes effect when Aceptar is pressed.
			public void onClick(DialogInterface dialog, int which) {
				indBonoSeleccionado=which;
			}
		});
		build.show();
	}//clkTipoBono	
	/**
	 * Works like clkTipoBono, but over the session list, and it also refreshes the sold-tickets
	 * message.
	 */
	public void clkSesion(View v){
		indSesionSeleccionada = -1;
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle("Seleccione la Sesión"); 
		build.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button){
				// As with types, accepting without tapping keeps the session shown.
				if (indSesionSeleccionada != -1 ){
					TextView txtSala = (TextView) findViewById(R.id.Sala);
					TextView txtSesion = (TextView) findViewById(R.id.Sesion);
					TextView txtPeli = (TextView) findViewById(R.id.Pelicula);
					salaSeleccionada = utl.getTagValue("SALA",(Element) listaSesiones.item(indSesionSeleccionada));
					txtSala.setText(salaSeleccionada);
					sesionSeleccionada = utl.getTagValue("HORA",(Element) listaSesiones.item(indSesionSeleccionada));
					txtSesion.setText(sesionSeleccionada);
					txtPeli.setText(utl.getTagValue("PELI", (Element) listaSesiones.item(indSesionSeleccionada)));
					// The sold message is recomputed for the newly chosen session, so it never
					// shows the count of the previous one.
					int numUsos = Integer.parseInt(utl.getTagValue("USOS",(Element) listaSesiones.item(indSesionSeleccionada)));
					if (numUsos>0) {
						TextView txt = (TextView) findViewById(R.id.mensaje);
						txt.setText("ENTRADAS VENDIDAS: "+String.valueOf(numUsos));
						txt.setVisibility(View.VISIBLE);
					}
					else{
						TextView txt = (TextView) findViewById(R.id.mensaje);
						txt.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		build.setSingleChoiceItems(descSesiones,-1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				indSesionSeleccionada=which;
			}
		});
		build.show();
	}//clkSesion	
	
	/**
	 * Tapping the count field empties it.
	 */
	public void clkEntradas(View v){
		TextView txt = (TextView) findViewById(R.id.Entradas);
		txt.setText("");
	}
	/**
	 * Three checks run in order, and each one stops with a toast: a type is chosen, a session
	 * exists, and the count is neither empty nor zero. For example, "" is rejected before parsing
	 * because of the short-circuit, and "0" is rejected after parsing.
	 */
	public void clkCanjear(View v){
		TextView txt =(TextView) findViewById(R.id.tipoBono);
		if (txt.getText().toString().startsWith("Sele")){
			Toast.makeText(getApplicationContext(),
					"Debe seleccionar un tipo de bono", Toast.LENGTH_LONG).show();
			return;
		}
		txt =(TextView) findViewById(R.id.Sala);
		if (txt.getText().toString().length() == 0){
			Toast.makeText(getApplicationContext(),
					"No hay sesión", Toast.LENGTH_LONG).show();
			return;
		}
		txt =(TextView) findViewById(R.id.Entradas);
		if (txt.getText().toString().length() == 0 || Integer.parseInt(txt.getText().toString()) == 0){
			Toast.makeText(getApplicationContext(),
					"Debe rellenar el número de entradas", Toast.LENGTH_LONG).show();
			return;
		}
		AccesoWS accWS = new AccesoWS(DatosBono.this);
		String err, xml;
		err = "";
		Element ele;
		// The count is sent as the text typed in the field, together with the voucher, the type
		// code and the session values.
		xml= accWS.ws_CanjeaEntradaBono(g.getIPServidor(),bono,tipoBonoSeleccionado,
				txt.getText().toString(),salaSeleccionada,sesionSeleccionada);
		ele = utl.dameElemento("MSG",xml);
		if (ele !=null){
			// Unlike the lookup calls, this reply is judged by ERR; "OK" closes the screen, and
			// any other text is shown as the toast message.
			err = utl.getTagValue("ERR",ele);
		}
		if (err.equals("OK")) {
			Toast.makeText(getApplicationContext(),
					"Entradas canjeadas", Toast.LENGTH_LONG).show();
			finish();
		}
		else{
			Toast.makeText(getApplicationContext(),
					err, Toast.LENGTH_LONG).show();
		}
	}
}

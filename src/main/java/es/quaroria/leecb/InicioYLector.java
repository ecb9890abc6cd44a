/*
 * Start screen: it loads the stored configuration through Util and, for a terminal whose function
 * is "CANJEADOR", opens the user-reading screen on top. Codes come from the scanner, the locator
 * field or the voucher field. Scanned codes starting with "B" open DatosBono without that letter,
 * while other codes are registered with ws_RegistraEntradas and the reply is copied into extras
 * for the DatosEntradas screen. Request code 0 marks a scan and 1 marks the configuration screen,
 * and onActivityResult branches on them.
 */
package es.quaroria.leecb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class InicioYLector extends AppCompatActivity {
	Global g = Global.getInstance();
	Util utl = new Util(this);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView txt;
		setContentView(R.layout.main);
		// The labels are filled and the function is checked only when loading the stored data
		// returns true.
		if (utl.leeDatosRegistro()) {
			txt = (TextView) findViewById(R.id.lblIP1);
			txt.setText(g.getIPServidor());
			txt = (TextView) findViewById(R.id.lblTerm1);
			txt.setText(g.getTerminal());
			if (g.getFuncion().equals("CANJEADOR")) {
				// The new screen opens over this one, which stays below it in the back stack.
				Intent i = new Intent("es.quaroria.leecb.LeerUsuarioMiCine");
				startActivity(i);
			}					
		}	
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	//Procesa llamadas a otras ventanas
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the scan started in btnCaptura_click.
		if (requestCode==0) {
			if (resultCode==Activity.RESULT_OK) {
				// The scanner returns the read text in the SCAN_RESULT extra.
				String contenido = data.getStringExtra("SCAN_RESULT");
				// Los códigos que empiezan por "B" son bonos
				if(contenido.startsWith("B")){
					// The leading "B" is dropped, so "B123" opens the voucher screen with "123".
					trataBonoLeido(contenido.substring(1));
				}
				else{
					// Registramos las entradas del código capturado en el servidor
					AccesoWS accWS = new AccesoWS(InicioYLector.this);
					String res = accWS.ws_RegistraEntradas(
								g.getIPServidor(), g.getTerminal(), contenido);
					analizaRespuesta(res,contenido);
				}
			}
		} else if (requestCode==1) { //Configuración Realizada
			// After configuration the stored data is read again; a failed read or a cancelled
			// configuration closes this screen.
			if (resultCode==Activity.RESULT_OK) {
				if (!utl.leeDatosRegistro()) {
					Toast.makeText(InicioYLector.this, "Fallo Configuraciï¿½n.", Toast.LENGTH_LONG).show();	
					finish();
				}	
			} else {
				finish();
			}
		} 		
	}

	//Llama a la captura del código de barras
	public void btnCaptura_click(View v){
		try {
			// An empty server address means the terminal is not configured, so the scanner is not
			// started.
			if (g.getIPServidor().length()==0)	{
				Toast.makeText(this,
						  "Debe configurar el terminal.",
						  Toast.LENGTH_SHORT).show();
			} else {
					// The scanner app is started by its intent action; if no app handles it, the
					// resulting exception is caught below and shown as a toast.
					Intent i = new Intent("com.google.zxing.client.android.SCAN");
					startActivityForResult(i, 0);
			}		
		}
		catch (Exception e){
			Toast.makeText(InicioYLector.this, 
					 "Fallo Invocando Scanner." + e.getMessage() , 
					 Toast.LENGTH_LONG).show();
		}
	}
	//Chequea la localizador introducida
	public void btnLocalizador_click(View v){
		try {
			TextView txt = (TextView) findViewById(R.id.txtLocalizador) ;
			// Only the length is checked, and it must be exactly 8 characters.
			if (txt.getText().toString().length() !=8)	{
				Toast.makeText(InicioYLector.this, 
						  "Dene introducir un localizador de 8 dï¿½gitos." , 
						  Toast.LENGTH_LONG).show();
			} else {
				AccesoWS accWS = new AccesoWS(InicioYLector.this);
				String res = accWS.ws_RegistraEntradas(
							g.getIPServidor(),
							g.getTerminal(),
							txt.getText().toString());
				analizaRespuesta(res,txt.getText().toString());
			}		
		}
		catch (Exception e){
			Toast.makeText(InicioYLector.this, 
						"Fallo Chequear localizador." + e.getMessage() , 
						Toast.LENGTH_LONG).show();
		}
	}	

	//Trata el bono introducido
	public void btnBono_click(View v){
		try {
			TextView txt = (TextView) findViewById(R.id.txtBono) ;
			// The typed voucher is passed unchanged, without the "B" stripping used for scanned
			// codes.
			trataBonoLeido(txt.getText().toString());
		}
		catch (Exception e){
			Toast.makeText(InicioYLector.this, 
						"Fallo Chequear Bono." + e.getMessage() , 
						Toast.LENGTH_LONG).show();
		}
	}	
	
/*--------------------------------------------------------------*/
	//Llama al formulario de captura de datos del registro
	public void btnConfigurar_click(View v){
		try {
			Intent i = new Intent("es.quaroria.leecb.Configurar");
			startActivityForResult(i, 1);	
		}
		catch (Exception e){
			Toast.makeText(InicioYLector.this, 
						"Fallo Configurar." + e.getMessage() , 
						Toast.LENGTH_LONG).show();
		}
	}
/*--------------------------------------------------------------*/	
	private void analizaRespuesta(String  res, String localizador){
		// Analizamos el xml en busca del tag MSG
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = factory.newDocumentBuilder();
			Document doc = db.parse(new InputSource(
								new ByteArrayInputStream(
										res.getBytes("utf-8"))));
			doc.getDocumentElement().normalize();
			NodeList nl = doc.getElementsByTagName("MSG");
			if (nl.getLength() >0) {
				Element ele = (Element) nl.item(0);
				if (ele.getNodeType() == Node.ELEMENT_NODE) {
					Intent i = new Intent("es.quaroria.leecb.DatosEntradas");
					i.putExtra("resultado", getTagValue("RES", ele));
					i.putExtra("localizador", localizador);
					i.putExtra("pelicula", getTagValue("PELICULA", ele));
					i.putExtra("num_entradas", getTagValue("NUM_ENTRADAS", ele));
					i.putExtra("sala", getTagValue("SALA", ele));
					i.putExtra("dia", getTagValue("DIA", ele));
					i.putExtra("hora", getTagValue("HORA", ele));
					i.putExtra("filas", getTagValue("FILAS", ele));
					i.putExtra("butacas", getTagValue("BUTACAS", ele));
					i.putExtra("adics", getTagValue("ADICS", ele));
					i.putExtra("precios", getTagValue("PRECIOS", ele));
					i.putExtra("defectos", getTagValue("DEFECTOS", ele));
					i.putExtra("descs", getTagValue("DESCS", ele));
					startActivity(i);
				}
			}
		} catch (ParserConfigurationException e) {
			Toast.makeText(InicioYLector.this, 
					  "Fallo Analizando Respuesta Servidor." + e.getMessage() , 
					  Toast.LENGTH_LONG).show();			
		}
		catch (Exception e){
			Toast.makeText(InicioYLector.this, 
						"Fallo Analizando Respuesta Servidor." + e.getMessage() , 
						Toast.LENGTH_LONG).show();	
			
		}
	}
	/**
	 * Returns the text of the first child of the first sTag element under elemento; any exception
	 * gives "". For example, <SALA>3</SALA> gives "3", while a missing tag or <SALA/> gives "".
	 */
	public String getTagValue(String sTag, Element elemento){
		try {
			NodeList lista = elemento.getElementsByTagName(sTag).item(0).getChildNodes();
			Node valor = lista.item(0);
			return valor.getNodeValue();
			
		}
		catch (Exception e){
			return "";
		}
	}		
/*--------------------------------------------------------------*/
	//Invocar la pantalla de trabajar con un bono leido
	private void trataBonoLeido(String bono) {
		try {
			// The voucher screen is opened by action name, with the code in the "bono" extra.
			Intent i = new Intent("es.quaroria.leecb.DatosBono");
			i.putExtra("bono", bono);
			startActivity(i);
		}
		catch (Exception e){
			Toast.makeText(InicioYLector.this, 
						"Fallo Configurar." + e.getMessage() , 
						Toast.LENGTH_LONG).show();
		}		
	}
}

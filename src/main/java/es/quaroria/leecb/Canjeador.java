/*
 * Shows up to ten sales from the local server and lets the user redeem one that is not yet
 * redeemed by scanning a code. onCreate first looks up the Wico server IP and closes the screen if
 * none is found. It then loads the sales. AnalizaRespuesta parses the XML reply into the Ventas
 * array and into ten rows of hour, tickets and euros. Tapping an hour picks the matching
 * unredeemed sale and opens the scanner. onActivityResult then redeems the sale on the local
 * server and, only if that succeeds, on the Wico server, using the scanned value as the device ID.
 */
package es.quaroria.leecb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Canjeador extends Activity {
	Global g = Global.getInstance();
	Util utl = new Util(this);
	AccesoWS accWS = new AccesoWS(this);
	/**
	 * Sent as id_grupo when reading sales. After each parse it holds the ID_GRUPO of the last sale
	 * shown, so the next refresh sends that value.
	 */
	String idGrupoMin = "999999999";
	/**
	 * Ten slots that match the row tags hora1..hora10, entradas1..entradas10 and euros1..euros10.
	 */
	Element [] Ventas = new Element[10];
	/**
	 * Index into Ventas, kept between launching the scanner and receiving its result.
	 */
	int ventaSeleccionada = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.canjeador);
        
        //Busca IP servidor Wico para ver si hay cobertura....
        g.setIPwico(accWS.IPServidorWico() );
        // An empty IP means the download failed or the reply had no DIR tags.
        if (g.getIPwico().length()==0) {
    		Toast.makeText(this, "Error:1", Toast.LENGTH_LONG).show();
    		finish();
        	return;
        }

        TextView txt=(TextView) findViewById(R.id.lblIP1);
        txt.setText(g.getIPServidor());

        txt=(TextView) findViewById(R.id.lblTerm1);
        txt.setText(g.getTerminal());
    	
        OcultarVentas();
        // Loads the sales straight away. The View argument is not used.
        btnLeerVentas_click(null);
        
    } 
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    private void OcultarVentas() {
    	ScrollView scr = (ScrollView) findViewById(R.id.NumLoc);
    	for (int i=0; i<10; i++) {
        	((TextView)scr.findViewWithTag("hora"+String.valueOf(i+1))).setVisibility(View.INVISIBLE);
        	((TextView)scr.findViewWithTag("entradas"+String.valueOf(i+1))).setVisibility(View.INVISIBLE);
        	((TextView)scr.findViewWithTag("euros"+String.valueOf(i+1))).setVisibility(View.INVISIBLE);
    	}
    }

	public void btnLeerVentas_click(View v) {
		try {
			String res = accWS.ws_LeerVentas( g.getIPServidor(), idGrupoMin);
			// Uses > 0 rather than >= 0, so "RES>OK" must appear after the first character, as in
			// "<RES>OK", where it is found at index 1. An empty reply gives -1 and shows the
			// failure toast.
			if (res.indexOf("RES>OK")>0)
				AnalizaRespuesta(res);
			else Toast.makeText(this, "Fallo leyendo ventas", Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			Toast.makeText(this, "Fallo al leer las ventas.", Toast.LENGTH_LONG).show();
		}
	}

	public void btnConfigurar_click(View v) {
		try {
			Intent i = new Intent("es.quaroria.leecb.Configurar");
			// Request code 1 is handled in onActivityResult. A result other than RESULT_OK closes
			// this activity.
			this.startActivityForResult(i, 1);
			// Si pincha en OK, returnará resultado, sino, terminamos...
			return;
		} catch (Exception e) {
			Toast.makeText(this, "Fallo Configurar." + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	

	private void AnalizaRespuesta(String ventas) {
		ScrollView scr = (ScrollView) findViewById(R.id.NumLoc);
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Encodes the reply as UTF-8 bytes so the parser reads it with that encoding.
			Document doc = db.parse(new InputSource(new ByteArrayInputStream(ventas.getBytes("utf-8"))));
			doc.getDocumentElement().normalize();
			NodeList listaVentas = doc.getElementsByTagName("VENTA");
			
			for (int i=0; i<10; i++) {
				// NodeList.item returns null for indexes at or past the list length, so unused
				// slots are cleared to null.
				Ventas[i] = (Element) listaVentas.item(i);
        		TextView hora = ((TextView)scr.findViewWithTag("hora"+String.valueOf(i+1)));
	        	TextView entr = ((TextView)scr.findViewWithTag("entradas"+String.valueOf(i+1)));
	        	TextView euros = ((TextView)scr.findViewWithTag("euros"+String.valueOf(i+1)));
	        	
				if (i<listaVentas.getLength()) {					
					int color;
					// A sale whose CANJEADO is "S" is drawn in red; any other value is drawn in
					// white.
					if (utl.getTagValue("CANJEADO", Ventas[i]).equals("S")) color = Color.RED;
					else color = Color.WHITE;
					
					hora.setText (utl.getTagValue("HORA", Ventas[i]));
					hora.setTextColor(color);
					hora.setVisibility(View.VISIBLE);
		        	
					entr.setText (utl.getTagValue("NUM_ENTRADAS", Ventas[i]));
					entr.setTextColor(color);
					entr.setVisibility(View.VISIBLE);
		        	
					euros.setText(utl.getTagValue("EUROS", Ventas[i]));
					euros.setTextColor(color);
					euros.setVisibility(View.VISIBLE);

					idGrupoMin = utl.getTagValue("ID_GRUPO", Ventas[i]);
					
				}
				else {
	        		hora.setVisibility(View.INVISIBLE);
		        	entr.setVisibility(View.INVISIBLE);
		        	euros.setVisibility(View.INVISIBLE);
				}
			}
						
		} catch (Exception e) {
			Toast.makeText(this, "Fallo al leer las ventas.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Finds the first sale whose HORA equals the tapped text and whose CANJEADO is exactly "N". If
	 * two sales share an hour and the first is already redeemed, the loop goes on to the second.
	 * Any exception while checking shows "Error:3" and stops the search.
	 */
	public void onClickHora(View v) {
		
		for (int i=0; i<10; i++) {
	        try {
	    		if (((TextView)v).getText().equals(utl.getTagValue("HORA", Ventas[i])) &&
	    				utl.getTagValue("CANJEADO", Ventas[i]).equals("N") )  {
	    				//solo puede canjear las entradas NO canjeadas (normal, jajaja).
	    			ventaSeleccionada = i;

	    			try {
	    	            // No scan is started while the server IP is empty.
	    	            if (g.getIPServidor().length()==0) Toast.makeText(this, "Debe configurar el terminal.", Toast.LENGTH_SHORT).show();
	    	            else {
	    	                    Intent in = new Intent("com.google.zxing.client.android.SCAN");
	    	                    // Request code 0 tells onActivityResult that the result is a scan.
	    	                    // The scanner returns its text under SCAN_RESULT.
	    	                    startActivityForResult(in, 0  );
	    	            }
	    	        } catch (Exception e) {
	    	                Toast.makeText(this, "Fallo Invocando Scanner." + e.getMessage(), Toast.LENGTH_LONG).show();
	    	        }
	    			break;
	    		}
	        }  catch (Exception e) {
	        	Toast.makeText(this, "Error:3", Toast.LENGTH_LONG).show();
	        	break;
	        }
		}
	
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String deviceID = data.getStringExtra("SCAN_RESULT");
                String res =accWS.ws_CanjeaVentaLocal(g.getIPServidor(), 
                		utl.getTagValue("ID_GRUPO", Ventas[ventaSeleccionada]));
                if (res.indexOf("RES>OK")>0) {
                	res = accWS.ws_CanjeaVentaServidor(deviceID, 
                			utl.getTagValue("EUROS", Ventas[ventaSeleccionada]).replace(",", ".") );
                	// A server failure after a successful local redeem only shows a toast.
                	if (res.indexOf("RES>OK")<=0) Toast.makeText(this, "Fallo canjeando venta en servidor.", Toast.LENGTH_LONG).show();
                } else Toast.makeText(this, "Fallo canjeando venta local.", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 1) {

        	// Closes this activity if configuration was cancelled, or if utl.leeDatosRegistro()
        	// returns false after it was accepted.
        	if (resultCode == RESULT_OK) {
        		if (!utl.leeDatosRegistro()) {
    				Toast.makeText(this, "Fallo Configuración.", Toast.LENGTH_LONG).show();
    				finish();
        		}
			}
			else finish();
        	
        }
        
    }

}

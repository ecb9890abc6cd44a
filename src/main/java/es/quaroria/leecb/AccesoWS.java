/*
 * Sends SOAP 1.2 requests to remote web services and returns each reply as a string. Every ws_
 * method fills the shared request, envelope and transport fields, then starts an AsyncCallWS task
 * that reads those fields on a background thread. The method then blocks on task.get(), so its
 * caller receives the reply synchronously. Errors while building or waiting give "", and errors
 * during the call give the exception message. IPServidorWico downloads text from the URL held in
 * Global and extracts the address found between DIR tags.
 */
package es.quaroria.leecb;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AccesoWS {
	/**
	 * Singleton that supplies the terminal code, the Wico server IP and the URL used to look that
	 * IP up.
	 */
	Global g = Global.getInstance();
	private Context contexto;
    /**
     * The request, the envelope and the transport are passed to the background task through these
     * fields, not as task parameters. Each ws_ method overwrites all three before it calls
     * execute.
     */
    SoapObject request;
	SoapSerializationEnvelope envelope;
	HttpTransportSE androidHttpTransport; 
	private static final String NAMESPACE = "http://localhost/";

	public AccesoWS( Context con ) {
		contexto = con;
	}
	
	/**
	 * Sends the terminal and the localizador to the service on ipServidor and returns the reply
	 * text.
	 */
	public String ws_RegistraEntradas(String ipServidor, String terminal, String localizador) {
		 		
	    try {
			request = new SoapObject(NAMESPACE, "cb_registro_entradas_x_localizador ");
			request.addProperty("terminal", terminal );
			request.addProperty("localizador", localizador );

			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			// Tells ksoap2 to serialize the request in the style that .NET ASMX services expect.
			envelope.dotNet=true;
			envelope.setOutputSoapObject(request);		    
			
			androidHttpTransport = new HttpTransportSE("http://" + ipServidor + "/servquerys.asmx"); 
    		AsyncCallWS task = new AsyncCallWS();
    		task.execute(NAMESPACE+"cb_registro_entradas_x_localizador ");	    		
    		// Blocks until doInBackground returns. An interruption or execution failure is caught
    		// below and turns into "".
    		return task.get();
		} catch (Exception e) {
			return "";
		}
    }
	
	/**
	 * Takes the terminal from Global rather than from a parameter. Canjeador passes its current
	 * idGrupoMin as id_grupo.
	 */
	public String ws_LeerVentas(String ipServidor, String id_grupo) {
		
	    try {
			request = new SoapObject(NAMESPACE, "cb_ultimasVentas");
			request.addProperty("terminal", g.getTerminal() );
			
			request.addProperty("id_grupo", id_grupo );

			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.dotNet=true;
			envelope.setOutputSoapObject(request);		    
			
			androidHttpTransport = new HttpTransportSE("http://" + ipServidor + "/servquerys.asmx"); 
    		AsyncCallWS task = new AsyncCallWS();
    		task.execute(NAMESPACE+"cb_ultimasVentas");	    		
    		return task.get();
		} catch (Exception e) {
			return "";
		}
    }
	
	/**
	 * Reports device_id together with the terminal from Global.
	 */
	public String ws_EnviaDispositivoIdentificado(String ipServidor, String device_id) {
		
	    try {
			request = new SoapObject(NAMESPACE, "cb_dispositivoMiCineIdentificado");
			request.addProperty("device_id", device_id );
			request.addProperty("terminal", g.getTerminal() );			
			
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.dotNet=true;
			envelope.setOutputSoapObject(request);		    
			
			androidHttpTransport = new HttpTransportSE("http://" + ipServidor + "/servquerys.asmx"); 
    		AsyncCallWS task = new AsyncCallWS();
    		task.execute(NAMESPACE+"cb_dispositivoMiCineIdentificado");	    		
    		return task.get();
		} catch (Exception e) {
			return "";
		}
    }

	/**
	 * Sends only id_grupo. Canjeador calls this before ws_CanjeaVentaServidor and only goes on
	 * when this reply contains RES>OK.
	 */
	public String ws_CanjeaVentaLocal(String ipServidor, String id_grupo) {
		
	    try {
			request = new SoapObject(NAMESPACE, "cb_canjeaVenta ");
			request.addProperty("id_grupo", id_grupo );
			
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.dotNet=true;
			envelope.setOutputSoapObject(request);		    
			
			androidHttpTransport = new HttpTransportSE("http://" + ipServidor + "/servquerys.asmx"); 
    		AsyncCallWS task = new AsyncCallWS();
    		task.execute(NAMESPACE+"cb_canjeaVenta ");	    		
    		return task.get();
		} catch (Exception e) {
			return "";
		}
    }

	/**
	 * Uses its own namespace and port 82 on the IP stored by IPServidorWico, so g.getIPwico() must
	 * already be set. Canjeador sets it in onCreate.
	 */
	public String ws_CanjeaVentaServidor(String deviceID, String euros) {
		
	    try {
	    	String NAMESPACE_MICINE = "http://tempuri.org/";
			request = new SoapObject(NAMESPACE_MICINE, "mk_canjeaVenta ");
			request.addProperty("device_id", deviceID );
			request.addProperty("euros", euros );
			
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.dotNet=true;
			envelope.setOutputSoapObject(request);		    
			
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico() + ":82/ServMiCine.asmx"); 
    		AsyncCallWS task = new AsyncCallWS();
    		task.execute(NAMESPACE_MICINE+"mk_canjeaVenta ");	    		
    		return task.get();
		} catch (Exception e) {
			return "";
		}
    }

	public String ws_DameTiposBono(String ipServidor, String bono) {
		
	    try {
	    	
			request = new SoapObject(NAMESPACE, "cb_dameTiposBono ");
			request.addProperty("bono", bono );
			
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.dotNet=true;
			envelope.setOutputSoapObject(request);		    
			
			androidHttpTransport = new HttpTransportSE("http://" + ipServidor + "/servquerys.asmx"); 
    		AsyncCallWS task = new AsyncCallWS();
    		task.execute(NAMESPACE+"cb_dameTiposBono ");	    		
    		return task.get();
		} catch (Exception e) {
			return "";
		}
    }

	public String ws_DameSesionesActuales(String ipServidor, String bono) {
		
	    try {
			request = new SoapObject(NAMESPACE, "cb_dameSesionesActuales ");
			request.addProperty("bono", bono );
			
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.dotNet=true;
			envelope.setOutputSoapObject(request);		    
			
			androidHttpTransport = new HttpTransportSE("http://" + ipServidor + "/servquerys.asmx"); 
    		AsyncCallWS task = new AsyncCallWS();
    		task.execute(NAMESPACE+"cb_dameSesionesActuales ");	    		
    		return task.get();
		} catch (Exception e) {
			return "";
		}
    }

	/**
	 * Sends all five bono fields as string properties.
	 */
	public String ws_CanjeaEntradaBono(String ipServidor, String id_bono, String tipo_bono, String num_entradas, String sala, String hora) {
		
	    try {
			request = new SoapObject(NAMESPACE, "cb_canjeaEntradaBono");
			request.addProperty("id_bono", id_bono );
			request.addProperty("tipo_bono", tipo_bono );
			request.addProperty("num_entradas", num_entradas );
			request.addProperty("sala", sala );
			request.addProperty("hora", hora );
			
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.dotNet=true;
			envelope.setOutputSoapObject(request);		    
			
			androidHttpTransport = new HttpTransportSE("http://" + ipServidor + "/servquerys.asmx"); 
    		AsyncCallWS task = new AsyncCallWS();
    		task.execute(NAMESPACE+"cb_canjeaEntradaBono ");	    		
    		return task.get();
		} catch (Exception e) {
			return "";
		}
    }

	/**
	 * Example: if the download returns "<DIR>abc</DIR>", then i=0 and j=8, and substring(5, 8)
	 * gives "abc". The offset 5 is the length of "<DIR>".
	 */
	public String IPServidorWico() {
		try {
			AsyncCallIP task = new AsyncCallIP();
			task.execute(g.getURLwico());
			String res = task.get();
			
	        // La IP viene entre las etiquetas <DIR> y </DIR>
	        int i = res.indexOf("<DIR>");
	        if (i>=0) {
	        	int j = res.indexOf("</DIR>");
		        if (j>=0) 	return res.substring(i+5, j);
	        }
	        // Returns "" when either tag is missing.
	        return "";
		} catch (Exception e) {
			return "";
		}
   }

	/**
	 * Makes the blocking SOAP call off the calling thread, using the fields set by the ws_ method
	 * that started it.
	 */
	private class AsyncCallWS extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... soapAction) {
	        SoapPrimitive res;
	    	try {
		        androidHttpTransport.call(soapAction[0], envelope);
		        // If the response is not a primitive, the cast throws, and the catch returns that
		        // exception's message as the result.
		        res=(SoapPrimitive)envelope.getResponse();
	    	} catch (Exception e) {
	    		return e.getMessage() == null ? "" : e.getMessage();
	    	}    
	        return res.toString();
		}

	    /**
	     * Left empty because the result reaches the caller through task.get().
	     */
	    protected void onPostExecute(String result) {
	     return;
	    }
	}
	
	private class AsyncCallIP extends AsyncTask<String, Void, String> {
		/**
		 * Runs DownloadText on the background thread. Its result is "" on any failure, so
		 * IPServidorWico always gets a non-null string.
		 */
		protected String doInBackground(String... urls) {
        	return DownloadText(urls[0]);
		}

	    protected void onPostExecute(String result) {
	        return;
	    }
	}

	/**
	 * Reads the whole response as text in chunks of up to 2000 characters. Returns "" if opening
	 * fails, if the stream is null, or if a read fails.
	 */
	private String DownloadText(String URL)
    {
        int BUFFER_SIZE = 2000;
        InputStream in = null;
        Util utl = new Util(null);
        try {
            in = utl.OpenHttpConnection(URL);
        } catch (IOException e) {
            return "";
        }
        if (in == null) return "";
        
        InputStreamReader isr = new InputStreamReader(in);
        int charRead;
        String str = "";
        char[] inputBuffer = new char[BUFFER_SIZE];          
        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((charRead = isr.read(inputBuffer))>0) {                    
                //---convert the chars to a String---
                str += String.copyValueOf(inputBuffer, 0, charRead);
                inputBuffer = new char[BUFFER_SIZE];
            }
            in.close();
        } catch (IOException e) {
            try { in.close(); } catch (IOException e2) {}
            return "";    
        }
        return str;        
    }
}

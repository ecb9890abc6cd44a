/*
 * Screen opened for "CANJEADOR" terminals: it shows the server and terminal held in Global, scans
 * a code and sends it to the server as a device identifier, reporting the outcome by toast. It
 * uses the same request codes as the start screen, 0 for a scan and 1 for configuration.
 */
package es.quaroria.leecb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

	public class LeerUsuarioMiCine extends Activity {
		Global g = Global.getInstance();
		Util utl = new Util(this);
		/**
		 * The service helper is built once, when the field is initialised, and is reused for every
		 * scan.
		 */
		AccesoWS accWS = new AccesoWS(LeerUsuarioMiCine.this);
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.leer_usuario_micine);
			TextView txt = (TextView) findViewById(R.id.lblIP1);
			txt.setText(g.getIPServidor());
			txt = (TextView) findViewById(R.id.lblTerm1);
			txt.setText(g.getTerminal());
		}
		@Override
		public void onResume() {
			super.onResume();
		}

		//Llama a la captura del código de barras
		public void btnCapturaUsuario_click(View v){
			try {
				// An empty server address means the terminal is not configured, so scanning is
				// refused.
				if (g.getIPServidor().length()==0)	{
					Toast.makeText(this,
							  "Debe configurar el terminal.",
							  Toast.LENGTH_SHORT).show();
				} else {
					Intent in = new Intent("com.google.zxing.client.android.SCAN");
					startActivityForResult(in, 0);
					
				}
			}
			catch (Exception e){
				Toast.makeText(LeerUsuarioMiCine.this, 
						 "Fallo Invocando Scanner." + e.getMessage() , 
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
				Toast.makeText(LeerUsuarioMiCine.this, 
							"Fallo Configurar." + e.getMessage() , 
							Toast.LENGTH_LONG).show();
			}
		}
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode==0) {
				if (resultCode==Activity.RESULT_OK) {
					String deviceID = data.getStringExtra("SCAN_RESULT");
					// The scanned text is sent unchanged as the device identifier.
					String res = accWS.ws_EnviaDispositivoIdentificado(g.getIPServidor(), deviceID);   
					// Success means "RES>OK" appears after the first character of the reply; in
					// "<MSG><RES>OK</RES></MSG>" it is found at index 6.
					if (res.indexOf("RES>OK") > 0) {
						Toast.makeText(this,
								  "Identificación enviada." ,
								  Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this,
								  "Fallo canjeando venta local." ,
								  Toast.LENGTH_SHORT).show();
					}
				}
			} else if (requestCode==1) { //Configuración Realizada
				// After configuration the stored data is read again; a failed read or a cancelled
				// configuration closes this screen.
				if (resultCode==Activity.RESULT_OK) {
					if (!utl.leeDatosRegistro()) {
						Toast.makeText(LeerUsuarioMiCine.this, "Fallo Configuración.", Toast.LENGTH_LONG).show();
						finish();
					}					
				} else {
					finish();
				}
			} 		
		}
	}

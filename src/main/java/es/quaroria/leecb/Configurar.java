/*
 * Collects the server IP, the terminal code and the role from a form and writes them to the
 * private file registro.dat. On success it finishes with RESULT_OK; on cancel or a write error it
 * finishes with RESULT_CANCELED.
 */
package es.quaroria.leecb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Configurar extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configurar);
        
    } 

	/**
	 * Checks the IP first and then the terminal, stopping at the first empty field. Example: IP
	 * "srv", terminal "t1" and Canjeador checked write "srv/T1/CANJEADOR/". If neither radio
	 * button is checked, funcion stays "" and the file holds "srv/T1//".
	 */
	public void onClickOK(View botón) {
		EditText txtBox;
		String IP;
		String terminal;
		String funcion = "";

		txtBox=(EditText) findViewById(R.id.txtIP);
		if (txtBox.getText().length()==0)  Toast.makeText(getBaseContext(), "Debe rellenar la IP.", Toast.LENGTH_LONG).show();
		else {
			IP = txtBox.getText().toString();

			txtBox=(EditText) findViewById(R.id.txtTerminal);
			if (txtBox.getText().length()==0)  Toast.makeText(getBaseContext(), "Debe rellenar el terminal.", Toast.LENGTH_LONG).show();
			else {
				terminal = txtBox.getText().toString().toUpperCase();

	            RadioButton radioB = (RadioButton)findViewById(R.id.lectorEntradas);
	            if (radioB.isChecked()) funcion="LECTOR";
	            
	            radioB = (RadioButton)findViewById(R.id.Canjeador);
	            if (radioB.isChecked()) funcion="CANJEADOR";

	            try {
	        	    OutputStreamWriter oSW;
	        	    // MODE_PRIVATE replaces any earlier contents of the file.
	        	    FileOutputStream fOut = openFileOutput( "registro.dat", MODE_PRIVATE );
	                oSW = new OutputStreamWriter(fOut);
	                oSW.write(IP + "/" + terminal + "/" + funcion + "/");
	                oSW.flush();
	                oSW.close();
	            } catch (IOException e1) {
	    			Toast.makeText(this, "Fallo grabación datos registro." + e1.getMessage(), Toast.LENGTH_LONG).show();
	    			setResult(RESULT_CANCELED);
	    			finish();
	    			return;
	            }
				
				setResult(RESULT_OK);
				finish();

			}
		}
	}

	/**
	 * Returns RESULT_CANCELED without writing anything.
	 */
	public void onClickCancel(View botón) {
			setResult(RESULT_CANCELED);
	        finish();
	}
	
	
	
}

/*
 * Shows one ticket booking taken from the string extras of the launching intent. It first fills
 * the title, locator, ticket count, room, day and time labels. It then fills up to ten seat and
 * price slots and up to four lines that group the extras. Last, it shows the result message unless
 * that message is "OK". Any exception during setup stops the fill and is shown in a toast, so
 * views filled before the failure keep their values.
 */
package es.quaroria.leecb;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MostrarDatosEntradas extends Activity{
	
public void onCreate(Bundle savedInstanceState){
	
	try {
		TextView txt;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mostrardatosentradas);
		txt = (TextView)findViewById(R.id.tituloPelicula);
		txt.setText(getIntent().getStringExtra("pelicula"));
		txt = (TextView)findViewById(R.id.NumLoc);
		txt.setText("Localizador : " + getIntent().getStringExtra("localizador"));
		txt = (TextView)findViewById(R.id.NumEntradas);
		txt.setText("Número de entradas : " + getIntent().getStringExtra("num_entradas"));
		txt = (TextView)findViewById(R.id.Sala);
		txt.setText("SALA : " + getIntent().getStringExtra("sala"));
		txt = (TextView)findViewById(R.id.Dia);
		txt.setText("DIA : " + getIntent().getStringExtra("dia"));
		txt = (TextView)findViewById(R.id.Hora);
		txt.setText("HORA : " + getIntent().getStringExtra("hora"));
		// These six comma-separated extras are parallel lists, where index i describes the same
		// entry in each one.
		String[] filas = getIntent().getStringExtra("filas").split(",");
		String[] butacas = getIntent().getStringExtra("butacas").split(",");
		String[] adics = getIntent().getStringExtra("adics").split(",");
		String[] precios = getIntent().getStringExtra("precios").split(",");
		String[] defectos = getIntent().getStringExtra("defectos").split(",");
		String[] descs = getIntent().getStringExtra("descs").split(",");
		int compara = Integer.parseInt(getIntent().getStringExtra("num_entradas"));
		if (compara >10){
		}
		// There are ten fixed slot pairs, butaca1/precio1 through butaca10/precio10, and index i
		// fills the pair numbered i+1.
		for (int i=0;i<10; i++){
			TextView txt1,txt2;

			if (i == 0){
				txt1 = (TextView)findViewById(R.id.butaca1);
				txt2 = (TextView)findViewById(R.id.precio1);
			} else if (i == 1){
					txt1 = (TextView)findViewById(R.id.butaca2);
					txt2 = (TextView)findViewById(R.id.precio2);
			} else if (i == 2){
				txt1 = (TextView)findViewById(R.id.butaca3);
				txt2 = (TextView)findViewById(R.id.precio3);
			} else if (i == 3){
				txt1 = (TextView)findViewById(R.id.butaca4);
				txt2 = (TextView)findViewById(R.id.precio4);
			} else if (i == 4){
				txt1 = (TextView)findViewById(R.id.butaca5);
				txt2 = (TextView)findViewById(R.id.precio5);
			} else if (i == 5){
				txt1 = (TextView)findViewById(R.id.butaca6);
				txt2 = (TextView)findViewById(R.id.precio6);
			} else if (i == 6){
				txt1 = (TextView)findViewById(R.id.butaca7);
				txt2 = (TextView)findViewById(R.id.precio7);
			} else if (i == 7){
				txt1 = (TextView)findViewById(R.id.butaca8);
				txt2 = (TextView)findViewById(R.id.precio8);
			} else if (i == 8){
				txt1 = (TextView)findViewById(R.id.butaca9);
				txt2 = (TextView)findViewById(R.id.precio9);
			} else {
				txt1 = (TextView)findViewById(R.id.butaca10);
				txt2 = (TextView)findViewById(R.id.precio10);
			}
			// A slot is shown only when both a row and a seat exist at i. An entry with adics "N"
			// is a seat and prints as "row-seat", for example "5-12". Any other adics value hides
			// its slot, so the slot stays empty and later seats do not shift up.
			if ((i < filas.length) && (i < butacas.length)){
				txt1.setVisibility(View.VISIBLE);
				txt2.setVisibility(View.VISIBLE);
			    if (adics[i].equals("N")){
			    	txt1.setText (filas[i] + "-" + butacas[i]);
				    txt2.setText(precios[i]);
				    // The price is drawn in black when defectos is "S" and in red for any other
				    // value.
				    if (defectos[i].equals("S")){
				    	txt2.setTextColor(Color.BLACK);
				    } else {
				    	txt2.setTextColor(Color.RED);
				    }
			    } else {
			    	txt1.setVisibility(View.INVISIBLE);
					txt2.setVisibility(View.INVISIBLE);
			    }
			} else {
				txt1.setVisibility(View.INVISIBLE);
				txt2.setVisibility(View.INVISIBLE);
			}
		}
		// Runs of consecutive extras (adics "S") with the same description collapse into one
		// "count x description" line. For extras A, A, B: the first A sets the text and a count of
		// 1, and the second A raises it to 2. B then writes "2 x A" to slot 1 and starts a new
		// count of 1. The line "1 x B" is written after the loop.
		String textoAdicAnt = "";
		int numAdics = 0;
		int fila = 1;
		for (int i=0;i<filas.length;i++){
			if (adics[i].equals("S")){
				if (!(textoAdicAnt.equals("")) && !(descs[i].equals(textoAdicAnt))){
					TextView txt1;

					// A fifth or later group also lands in adicional4 and overwrites what is
					// there.
					if (fila == 1){
						txt1 = (TextView)findViewById(R.id.adicional1);
					} else if (fila == 2){
						txt1 = (TextView)findViewById(R.id.adicional2);
					} else if (fila == 3){
						txt1 = (TextView)findViewById(R.id.adicional3);
					} else {
						txt1 = (TextView)findViewById(R.id.adicional4);
					}
					txt1.setText(String.valueOf(numAdics) + " x " + textoAdicAnt);
					txt1.setVisibility(View.VISIBLE);
					fila++;
					numAdics=1;
					textoAdicAnt = descs[i];
				} else {
					textoAdicAnt = descs[i];
					numAdics++;
				}
			}
		}
		// Writes the last open group, which the loop only records and never outputs.
		if (!(textoAdicAnt.equals(""))){
			TextView txt1;

			if (fila == 1){
				txt1 = (TextView)findViewById(R.id.adicional1);
			} else if (fila == 2){
				txt1 = (TextView)findViewById(R.id.adicional2);
			} else if (fila == 3){
				txt1 = (TextView)findViewById(R.id.adicional3);
			} else {
				txt1 = (TextView)findViewById(R.id.adicional4);
			}
			txt1.setText(String.valueOf(numAdics) + " x " + textoAdicAnt);
			txt1.setVisibility(View.VISIBLE);
			fila++;
		}
		// Hides the extra slots from the first unused one up to adicional4.
		for (int i=fila; i<5; i++){
			
			TextView txt1;

			if (i == 1){
				txt1 = (TextView)findViewById(R.id.adicional1);
			} else if (i == 2){
				txt1 = (TextView)findViewById(R.id.adicional2);
			} else if (i == 3){
				txt1 = (TextView)findViewById(R.id.adicional3);
			} else {
				txt1 = (TextView)findViewById(R.id.adicional4);
			}
			txt1.setVisibility(View.INVISIBLE);
		}
		TextView txt2 = (TextView)findViewById(R.id.mensaje);
		// Any result other than "OK" is shown as the message text, and "OK" hides the message
		// view.
		if (!(getIntent().getStringExtra("resultado").equals("OK"))){
			txt2.setText(getIntent().getStringExtra("resultado"));
		} else {
			txt2.setVisibility(View.INVISIBLE);
		}
	} catch (Exception e){
		// A missing extra or a non-numeric num_entradas ends the setup here.
		Toast.makeText(this, "Fallo Mostrar Datos." + e.getMessage(),Toast.LENGTH_LONG).show();
	}
}

/**
 * Closes this screen, which returns to the previous activity in the back stack.
 */
public void btnSalir_click(View v){
	finish();
}
}

/*
 * Holds helpers that share one Context and the Global singleton. Two of them parse an XML string:
 * one finds the first element with a given tag, and the other reads the text of a tag nested under
 * that element. Others open an HTTP GET stream and escape spaces and plus signs for use in a URL.
 * The last one loads the server IP, terminal and function from a private file into Global. The XML
 * helpers return null or "" on failure, while the HTTP helper throws IOException.
 */
package es.quaroria.leecb;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Util {

	/**
	 * This shared singleton is written by leeDatosRegistro so that other code can read the stored
	 * settings.
	 */
	Global global = Global.getInstance();
	private Context contexto;

	public Util(Context con){
		contexto = con;
	}
	
	/**
	 * Searches the whole document, parsed from the string's UTF-8 bytes. It returns null when no
	 * element has the tag or when parsing fails in any way.
	 */
	public Element dameElemento(String elemento,String xml){

		// Obtenemos una instancia de un constructor de documentos
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// No resolvemos entidades externas; si el analizador no lo admite se sigue igual
		try{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e){
		}
		try{
			// Obtenemos un analizador
			DocumentBuilder db = factory.newDocumentBuilder();
		
			// Obtenemos el documento a partir de un inputSource

			Document doc = db.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
			// Normalizamos los nodos de texto del documento
			doc.getDocumentElement().normalize();
			
			// obtenemos la lista de nodos con la etiqueta indicada
			NodeList nodos = doc.getElementsByTagName(elemento);
			if (nodos.getLength()>0){
				// obtenemos el nodo 0 (el primero)
				Element ele = (Element)nodos.item(0);
				if (ele.getNodeType() == Node.ELEMENT_NODE) {
					return ele;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (ParserConfigurationException e){
			return null;
		} catch (Exception e){
			return null;
		}
	}

	/**
	 * Returns the value of the first child of the first descendant named tag, so
	 * <precio>7.50</precio> gives "7.50". A null element, an absent tag or an empty tag throws
	 * inside the try and yields "".
	 */
	public String getTagValue(String tag, Element elemento) {
		try {
			NodeList lista = elemento.getElementsByTagName(tag).item(0).getChildNodes();
			Node valor = lista.item(0);
			return valor.getNodeValue();
		} catch (Exception e){
			return "";
		}
	}

	/**
	 * Returns a stream only for a 200 response. Any other code disconnects and returns null, so
	 * callers must check for null. A URL that is not HTTP throws before connecting.
	 */
	public InputStream OpenHttpConnection(String urlString) throws
		IOException {

		InputStream in = null;
		int response = -1;

		URL url = new URL(urlString); 
		URLConnection conn = url.openConnection();

		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		try{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();                 
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();                                 
			} else httpConn.disconnect();
		}
		catch (Exception ex){
			// Any failure during setup or connect surfaces as this single IOException.
			throw new IOException("Error connecting");            
		}
		return in;     
	}

	/**
	 * For example, "a b+c" becomes "a%20b%2Bc". No other characters are escaped.
	 */
	public String acondiciona(String texto){

		String aux;

		// Sustituimos los espacios por %20 y los + por %2B
		aux = texto.replace(" ", "%20");
		aux = aux.replace("+", "%2B");
		return aux;
	}

	/**
	 * registro.dat holds three fields, each ended by '/'. The third '/' stores all three in Global
	 * and returns true. A missing file, a read error, or reaching the end before the third '/'
	 * returns false and leaves Global unchanged. A character with code 0 also ends the read.
	 */
	public boolean leeDatosRegistro (){
		String ipServidor = "";
		String terminal = "";
		String funcion = "";
		int charRead;
		int paso = 1;

		try{			
			FileInputStream fIn = contexto.openFileInput("registro.dat");
			InputStreamReader iSR= new InputStreamReader(fIn);

			// Formato del fichero: ipServidor/terminal/funcion/
			while ((charRead = iSR.read()) > 0){
				if ((char)charRead == '/'){
					if (paso == 1){
						paso = 2;
					} else if (paso == 2){
						paso = 3;
					} else {
						fIn.close();
						global.setIPServidor(ipServidor);
						global.setTerminal(terminal);
						global.setFuncion(funcion);
						return true;
					}
				} else if (paso ==1){
					ipServidor += (char)charRead;
				} else if (paso ==2){
					terminal += (char)charRead;
				} else {
					funcion += (char)charRead;
				}
			}
			fIn.close();
		} catch (IOException e) {
			return false;
		}
		return false;
	}
	
}

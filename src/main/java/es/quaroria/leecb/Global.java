/*
 * A single process-wide holder for the server address, terminal, function and a second address,
 * which every activity reaches through getInstance. The values start empty, and the screens read
 * them to decide whether the terminal is configured.
 */
package es.quaroria.leecb;

	public class Global{

		String IPServidor="";
		String Terminal="";
		String Funcion="";
		String IPwico = "";
		/**
		 * The private constructor leaves getInstance as the only way to obtain the object.
		 */
		private Global(){};
		
		/**
		 * A fixed address that has no setter and is only read through getURLwico.
		 */
		private String URLwico = "http://www.micine.quaroria.es/DameServidor.aspx";
		public void setIPwico(String d){
			this.IPwico=d;			
		}
		public String getIPwico(){
			return IPwico;			
		}		
		public void setIPServidor(String d){
			this.IPServidor=d;
		}
		public String getIPServidor(){
			return this.IPServidor;
		}
		public void setTerminal(String d){
			this.Terminal=d;
		}
		public String getTerminal(){
			return this.Terminal;
		}
		public void setFuncion(String d){
			this.Funcion=d;
		}
		public String getFuncion(){
			return this.Funcion;
		}
		public String getURLwico(){
			return this.URLwico;
		}
		private static Global instance;
		
		/**
		 * Being synchronized, concurrent first calls still create one instance.
		 */
		public static synchronized Global getInstance(){
			if(instance==null){
				instance=new Global();
			}
			return instance;
		}
}

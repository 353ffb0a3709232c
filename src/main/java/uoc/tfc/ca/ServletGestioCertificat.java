package uoc.tfc.ca;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.http.fileupload.FileItem;
import org.apache.tomcat.util.http.fileupload.FileItemFactory;
import org.apache.tomcat.util.http.fileupload.FileUploadException;
import org.apache.tomcat.util.http.fileupload.disk.DiskFileItemFactory;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.apache.tomcat.util.http.fileupload.servlet.ServletRequestContext;
import org.bouncycastle.asn1.x509.CRLReason;

/**
 * Servlet que implementa la gestió de certificats d'usuari
 * 
 *
 */
@WebServlet(
		description = "Gestió de certificats d'usuari", 
		urlPatterns = { 
				"/gestiocertificats"
		})
public class ServletGestioCertificat extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
    private String opcio;		// Opció (revocació, reactivació, renovació) seleccionada per l'usuari
    private String comentariRevocacio;
    private String comentariReactivacio;
    private String missatgeError;
    private boolean caAturada;
    
    /**
     * Gestiona les peticions GET
     * 
     * @param peticio	objecte amb les dades de la petició del client
     * @param resposta	objecte a enviar al client
     * 
     * @throws 	ServletException	Excepció relacionada amb el servlet
     * @throws	IOException		Excepció d'entrada/eixida
     * 
     */
	protected synchronized void doGet(HttpServletRequest peticio, HttpServletResponse resposta) throws ServletException, IOException {
		opcio="renovacio";
		comentariRevocacio="";
		comentariReactivacio="";
		missatgeError="";

        // Obtenim l'objecte AutoritatCertificacio guardat al context
        ServletContext context = getServletContext();
        AutoritatCertificacio ca = (AutoritatCertificacio) context.getAttribute("CA");
        caAturada=ca.esAturada();
		// Si la CA està aturada donem error de la mateixa
		if (caAturada) missatgeError="No es poden gestionar certificats. La CA es aturada en aquest moment.";
		resposta.setContentType("text/html");
		PrintWriter out = resposta.getWriter();
		// Mostrem la pàgina de gestió de certificats
		out.println(planaGestio());
	}
	
	/**
	 * Gestiona les peticions POST
	 * 
	 * @param peticio	objecte amb les dades de la petició del client
     * @param resposta	objecte a enviar al client
     * 
     * @throws ServletException	Excepció relacionada amb el servlet
     * @throws IOException		Excepció d'entrada/eixida
	 * 
	 * */
	protected synchronized void doPost(HttpServletRequest peticio, HttpServletResponse resposta) throws ServletException, IOException {
		InputStream fitxerDescarregat=null;
		Certificat certificatUsuari=null;
		Certificat certificatBD=null;
	
		missatgeError="";
        // Obtenim l'objecte AutoritatCertificacio guardat al context
        ServletContext context = getServletContext();
        AutoritatCertificacio ca = (AutoritatCertificacio) context.getAttribute("CA");
        caAturada=ca.esAturada();
		// Si la CA no està aturada
        if (!caAturada) {
        // Obtenim l'objecte factoria de fitxers
        	FileItemFactory factoria = new DiskFileItemFactory();
        	// Obtenim l'objecte descarregador de fitxers
        	ServletFileUpload descarrega = new ServletFileUpload(factoria);
			List<FileItem> elementsDescarregats;
			try {
				// Obtenim la llista de parells de valors del formulari
				elementsDescarregats = descarrega.parseRequest(new ServletRequestContext(peticio));
			} catch (FileUploadException e) {
				throw new RuntimeException("Hi ha hagut un problema llegint el formulari.");
			}
			// Obtenim un iterador sobre els elements del formulari
			ListIterator<FileItem> iteracio = elementsDescarregats.listIterator();
			while (iteracio.hasNext()) {
				FileItem element=iteracio.next();
				String camp=element.getFieldName();
				if (camp.equals("opcio")) {
    				opcio=element.getString();
				}
    		}
    		// Tornem el cursor al principi del formulari
			while (iteracio.hasPrevious()) iteracio.previous();
    		if (opcio.equals("renovacio")) {
    			while (iteracio.hasNext()) {
    				FileItem element=iteracio.next();
    				String camp=element.getFieldName();
    				if (camp.equals("fitxerrenovacio")) {
    					// Es sol·licita la renovació de un certificat
    					if ("".equals(element.getName())) {
    						missatgeError="Fa falta seleccionar un fitxer.";
    					}
    					else {
    						// Obtenim el certificat descarregat
    						fitxerDescarregat=element.getInputStream();
    						certificatUsuari=new Certificat().deFitxerPEM(fitxerDescarregat);
    						// Si el fitxer descarregat conté bé el certificat
    						if (certificatUsuari!=null && certificatUsuari.getCertificat()!=null) {
        						// Si el certificat pertany a la CA
	 							if (certificatUsuari.getEmissor().equals(ca.getNomDistingitCa())) {
	 								// Si el certificat és vàlid
	 								if (certificatUsuari.verificar(ca.getClauPublicaCa())==0) {
	 									certificatBD=ca.cercarCertificat(certificatUsuari);
	 									if (certificatBD!=null) {
	 										// Si el certificat està revocat
	 										if (certificatBD.getDataRevocacio()!=null && certificatBD.getRaons()!=CRLReason.removeFromCRL) {
	 											// Donem missatge d'error: el certificat està revocat
	 											missatgeError="El certificat està revocat.";
	 										}
	 										else {
	 											// El certificat no està revocat i es procedeix a la seva renovació
	 											FileInputStream llegir=ca.renovacioCertificat(certificatBD);
	 											// Si al renovació s'ha realitzat amb èxit
	 											if (llegir!=null) {
	 												// Enviem el nou certificat en un fitxer al navegador de l'usuari
	 												resposta.reset();
	 												resposta.setContentType("application/octet-stream");
	 												resposta.setHeader("Content-Disposition",	"attachment; filename=\"certificat.pem\"");
	 												// Obtenim un objecte de eixida del Servlet
	 												ServletOutputStream enviarFitxer = resposta.getOutputStream();
	 												byte[] buffer = new byte[4096];
	 												int llegits;
	 												// Anem enviant els bytes del certificat
	 												try {
	 													while ((llegits = llegir.read(buffer, 0, 4096)) != -1)	{
	 														enviarFitxer.write(buffer, 0, llegits);
	 													}
	 												} finally {
	 													llegir.close();
	 												}
	 												// Tanquem els flux d'eixida
	 												enviarFitxer.flush();          
	 												enviarFitxer.close();   
	 											}
	 										}
	 									}
	 									else missatgeError="El certificat no es a la base de dades de la CA.";
	 								}
	 								else missatgeError="El certificat no es vàlid.";
	 							}
	 							else missatgeError="El certificat no pertany a aquesta CA.";
    						}
    						else missatgeError="El fitxer no contenia un certificat.";
    						fitxerDescarregat.close();
    				   	}
    				}
    			}
    		}
    		if (opcio.equals("revocacio")) {
    			boolean certificatCorrecte=false;
    			while (iteracio.hasNext()) {
    				FileItem element=iteracio.next();
    				String camp=element.getFieldName();
    				if (camp.equals("fitxerrevocacio")) {
    					// Si es s'indica un fitxer
    					if ("".equals(element.getName())) missatgeError="Fa falta seleccionar un fitxer.";
    					else {
    						// Obtenim el certificat descarregat
    						fitxerDescarregat=element.getInputStream();
    						certificatUsuari=new Certificat().deFitxerPEM(fitxerDescarregat);
    						// Si el fitxer descarregat conté bé el certificat
    						if (certificatUsuari!=null && certificatUsuari.getCertificat()!=null) {
    							// Si el certificat pertany a la CA
	 							if (certificatUsuari.getEmissor().equals(ca.getNomDistingitCa())) {
	 								// Si el certificat és vàlid
	 								if (certificatUsuari.verificar(ca.getClauPublicaCa())==0) {
	 									certificatBD=ca.cercarCertificat(certificatUsuari);
	 									if (certificatBD!=null) {
	 										// Si el certificat està revocat
	 										if (certificatBD.getDataRevocacio()!=null && certificatBD.getRaons()!=CRLReason.removeFromCRL) {
	 											// Donem missatge d'error: el certificat està revocat
	 											missatgeError="El certificat ja està revocat.";
	 										}
	 										else certificatCorrecte=true;
	 									}
	 									else missatgeError="El certificat no es a la base de dades de la CA.";
	 								}
	 								else missatgeError="El certificat no es vàlid.";
	 							}
	 							else missatgeError="El certificat no pertany a aquesta CA.";
    						}
    						else missatgeError="El fitxer no contenia un certificat.";
    						fitxerDescarregat.close();
    				   	}
    				}
    				else if (camp.equals("comentarirevocacio")) comentariRevocacio=element.getString();
    			}
    			if (certificatCorrecte) ca.sollicitarRevocacio(certificatBD,comentariRevocacio);
    		}
    		if (opcio.equals("reactivacio")) {
    			boolean certificatCorrecte=false;
    			while (iteracio.hasNext()) {
    				FileItem element=iteracio.next();
    				String camp=element.getFieldName();
    				if (camp.equals("fitxerreactivacio")) {
    					// Si es s'indica un fitxer
    					if ("".equals(element.getName())) missatgeError="Fa falta seleccionar un fitxer.";
    					else {
    						// Obtenim el certificat descarregat
    						fitxerDescarregat=element.getInputStream();
    						certificatUsuari=new Certificat().deFitxerPEM(fitxerDescarregat);
    						// Si el fitxer descarregat conté bé el certificat
    						if (certificatUsuari!=null && certificatUsuari.getCertificat()!=null) {
    							// Si el certificat pertany a la CA
	 							if (certificatUsuari.getEmissor().equals(ca.getNomDistingitCa())) {
	 								// Si el certificat és vàlid
	 								if (certificatUsuari.verificar(ca.getClauPublicaCa())==0) {
	 									certificatBD=ca.cercarCertificat(certificatUsuari);
	 									if (certificatBD!=null) {
	 										// Si el certificat està revocat
	 										if (certificatBD.getDataRevocacio()!=null && certificatBD.getRaons()!=CRLReason.removeFromCRL) {
	 											certificatCorrecte=true;
	 										}
	 										else missatgeError="El certificat no està revocat.";
	 									}
	 									else missatgeError="El certificat no es a la base de dades de la CA.";
	 								}
	 								else missatgeError="El certificat no es vàlid.";
	 							}
	 							else missatgeError="El certificat pertany a aquesta CA.";
    						}
    						else missatgeError="El fitxer no contenia un certificat.";
    						fitxerDescarregat.close();
    				   	}
    				}
    				else if (camp.equals("comentarireactivacio")) comentariReactivacio=element.getString();
    			}
    			if (certificatCorrecte) ca.sollicitarReactivacio(certificatBD,comentariReactivacio);
    		}
        }
        else missatgeError="No es poden gestionar certificats. La CA es aturada en aquest moment.";
		// Si no s'ha enviat el certificat renovat, mostrem la pàgina de gestió de certificats
		if (!resposta.isCommitted()) {
			resposta.setContentType("text/html");
			PrintWriter out = resposta.getWriter();
			out.println(planaGestio());
		}
	}
	
	/**
	 * Escapa els caràcters especials d'HTML d'un text introduït per l'usuari
	 * 
	 * @param text	text a escapar
	 * @return	text escapat, o null si el text és null
	 */
	private static String escaparHtml(String text) {
		if (text==null) return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Construeix la pàgina de gestió de certificats
	 * 
	 * @return	pàgina de gestió de certificats
	 */
	private String planaGestio() {
		String planaGestio;
		planaGestio="<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"+ 
				"<html><head>"+
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"+
				"<title>Gestió de certificats</title>"+
				"<script>"+
				"function activarRenovacio(form) {"+
				"form.opcio[0].checked = true;"+
				"}"+
				"function activarRevocacio(form) {"+
				"form.opcio[1].checked = true;"+
				"}"+
				"function activarReactivacio(form) {"+
				"form.opcio[2].checked = true;"+
				"}"+
				"</script>"+
				"</head><body>"+
				"<a href=\"index.html\">Tornar a pàgina d'inici</a>"+ 
				"<h1 align=\"center\">AUTORITAT DE CERTIFICACIÓ UOC-CA</h1>"+
				"<br>"+
				"<form action=\"gestiocertificats\" method=\"post\" enctype=\"multipart/form-data\">";
		if (caAturada) {
			planaGestio+="<font color=\"gray\">"+
            	"<fieldset>"+
            	"<label><input type=\"radio\" name=\"opcio\" value=\"renovacio\" disabled><b>RENOVACIÓ:</b></label>"+
            	"\tVull renovar un certificat proper a la seva data de caducitat."+
            	"<br><br>"+
				"Fitxer PEM amb el certificat: <input type=\"file\" name=\"fitxerrenovacio\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" disabled>"+
            	"<br><br>"+
            	"</fieldset>"+
            	"<br>"+
            	"<fieldset>"+
            	"<label><input type=\"radio\" name=\"opcio\" value=\"revocacio\" disabled><b>REVOCACIÓ:</b></label>"+
            	"\tVull revocar (invalidar) un certificat. Indicar les raons al camp de text."+
            	"<br><br>"+
				"Fitxer PEM amb el certificat: <input type=\"file\" name=\"fitxerrevocacio\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" disabled>"+
            	"<br><br>"+
            	"Indiqueu les raons per la revocació:<br>"+
            	"<textarea name=\"comentarirevocacio\" rows=\"5\" cols=\"130\" disabled></textarea>"+
            	"</fieldset>"+
            	"<br>"+
            	"<fieldset>"+
            	"<label><input type=\"radio\" name=\"opcio\" value=\"reactivacio\" disabled><b>REACTIVACIÓ:</b></label>"+
            	"\tVull torna a activar un certificat que havia sigut revocat. Indicar les raons al camp de text."+
            	"<br><br>"+
				"Fitxer PEM amb el certificat: <input type=\"file\" name=\"fitxerreactivacio\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" disabled>"+
            	"<br><br>"+
            	"Indiqueu les raons per la revocació:<br>"+
            	"<textarea name=\"comentarireactivacio\" rows=\"5\" cols=\"130\" disabled></textarea>"+
            	"</fieldset>"+
            	"<font color=\"red\"><b>"+
            	missatgeError+
            	"</b></font>"+
            	"<br><br>"+
            	"<input type=\"reset\" name=esborrarformulari value=\"Esborrar Formulari\" style=\"width: 200px; height: 35px; font-size: 18px\" disabled>"+
            	"<input type=\"submit\" name=enviarformulari value=\"Enviar Formulari\" style=\"margin-left: 4em; width: 200px; height: 35px; font-weight: bold; font-size: 18px\" disabled>"+
            	"</font>";
		}
		else {
			planaGestio+="<fieldset>"+
            	"<label><input type=\"radio\" name=\"opcio\" value=\"renovacio\""+
            	(opcio.equals("renovacio")?" checked":"")+
				"><b>RENOVACIÓ:</b></label>"+
            	"\tVull renovar un certificat proper a la seva data de caducitat."+
            	"<br><br>"+
				"Fitxer PEM amb el certificat: <input type=\"file\" name=\"fitxerrenovacio\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" onclick=\"activarRenovacio(this.form)\">"+
            	"<br><br>"+
            	"</fieldset>"+
            	"<br>"+
            	"<fieldset>"+
            	"<label><input type=\"radio\" name=\"opcio\" value=\"revocacio\""+ 
            	(opcio.equals("revocacio")?" checked":"")+
            	"><b>REVOCACIÓ:</b></label>"+
            	"\tVull revocar (invalidar) un certificat. Indicar les raons al camp de text."+
            	"<br><br>"+
				"Fitxer PEM amb el certificat: <input type=\"file\" name=\"fitxerrevocacio\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" onclick=\"activarRevocacio(this.form)\">"+
            	"<br><br>"+
            	"Indiqueu les raons per la revocació:<br>"+
            	"<textarea name=\"comentarirevocacio\" rows=\"5\" cols=\"130\" onclick=\"activarRevocacio(this.form)\">"+ 
					escaparHtml(comentariRevocacio)+
				"</textarea>"+
            	"</fieldset>"+
            	"<br>"+
            	"<fieldset>"+
            	"<label><input type=\"radio\" name=\"opcio\" value=\"reactivacio\""+
            	(opcio.equals("reactivacio")?" checked":"")+
            	"><b>REACTIVACIÓ:</b></label>"+
            	"\tVull torna a activar un certificat que havia sigut revocat. Indicar les raons al camp de text."+
            	"<br><br>"+
				"Fitxer PEM amb el certificat: <input type=\"file\" name=\"fitxerreactivacio\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" onclick=\"activarReactivacio(this.form)\">"+
            	"<br><br>"+
            	"Indiqueu les raons per la reactivació:<br>"+
            	"<textarea name=\"comentarireactivacio\" rows=\"5\" cols=\"130\" onclick=\"activarReactivacio(this.form)\">"+
            		escaparHtml(comentariReactivacio)+
            	"</textarea>"+
            	"</fieldset>"+
            	"<font color=\"red\"><b>"+
            	missatgeError+
            	"</b></font>"+
            	"<br><br>"+
            	"<input type=\"reset\" name=esborrarformulari value=\"Esborrar Formulari\" style=\"width: 200px; height: 35px; font-size: 18px\">"+
            	"<input type=\"submit\" name=enviarformulari value=\"Enviar Formulari\" style=\"margin-left: 4em; width: 200px; height: 35px; font-weight: bold; font-size: 18px\">";
		}
		planaGestio+="</form>"+
				"<br><br>"+
				"<p style=\"position: fixed; bottom: 0px; right: 0px\" align=\"right\">@ Jordi Vidal Roca (2011) </p>"+
				"</body>"+
				"</html>";
		return planaGestio;
	}
}

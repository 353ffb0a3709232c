package uoc.tfc.ca;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.tomcat.util.http.fileupload.FileItem;
import org.apache.tomcat.util.http.fileupload.FileItemFactory;
import org.apache.tomcat.util.http.fileupload.FileUploadException;
import org.apache.tomcat.util.http.fileupload.disk.DiskFileItemFactory;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.apache.tomcat.util.http.fileupload.servlet.ServletRequestContext;
import org.bouncycastle.asn1.x509.CRLReason;

/**
 * Servlet implementation class ServletAutenticacioAdm
 */
@WebServlet(description = "Autenticaci\u00f3 de l'usuari administrador", urlPatterns = { "/autenticacioadministrador" })
public class ServletAutenticacioAdm extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	// Aquestes variables s'encarreguen d'indicar la durada de les sessions de l'administrador
	private static int duracioSessioInicial = 60;
	private static int duracioSessioAdministrador = 120;
	
	// Variables per comprovar la identificació de l'usuari administrador
	private boolean esLocal = true;
	private boolean existeixUsuari = false;
	private boolean contrasenyaIgual = false;
	private boolean hiHaAdministrador = true;
	private boolean esCertificat = false;
	private Administrador administradorCa = null;
	private String usuari = null;
	private String contrasenya = null;
	private Certificat certificat = null;
	
	// Variable per controlar la sessió de l'usuari
	private HttpSession sessio = null;
	
	// Alguns elements pel funcionament de l'aplicació
	private String missatgeError;
	private String enllacAutenticacio;
	private String enllacIndex;
		
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public ServletAutenticacioAdm() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected synchronized void doGet(HttpServletRequest peticio, HttpServletResponse resposta) throws ServletException, IOException {
		doPost(peticio, resposta);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected synchronized void doPost(HttpServletRequest peticio, HttpServletResponse resposta) throws ServletException, IOException {
		missatgeError = "";
		usuari = null;
		contrasenya = null;
		certificat = null;
		esLocal = peticio.getRemoteAddr().equals(peticio.getLocalAddr());
		
		
		// Obtenim el context i l'autoritat de certificació de la ServletContext
		ServletContext context = this.getServletContext();
		AutoritatCertificacio ca = (AutoritatCertificacio)context.getAttribute("CA");
		
		// Comprovem si ja hi ha un administrador de la CA
		hiHaAdministrador = ca.getAdministrador() != null;
		if (hiHaAdministrador) {
			missatgeError = "Hi ha un administrador actiu. No es permet m\u00e9s d'un administrador actiu. T'haur\u00e0s d'esperar.";
		}
		
		
		if (peticio.getSession(false) == null) {
			// Creem una sessió nova amb la durada inicial
			sessio = peticio.getSession();
			sessio.setMaxInactiveInterval(duracioSessioInicial);
		} else {
			// Recuperem la sessió existent
			sessio = peticio.getSession(false);
			// En el cas que l'usuari no s'hagi validat a través de formulari
			// mitjançant usuari/contrasenya o certificat, i que n'enviï el formulari
			if (sessio.getAttribute("autenticat") == null && ServletFileUpload.isMultipartContent(peticio)) {
				// Creem un element descarregador de fitxers
				FileItemFactory factoria = new DiskFileItemFactory();
				ServletFileUpload descarrega = new ServletFileUpload(factoria);
				List<FileItem> elementsDescarregats;
				
				try {
					// Parsegem tota la peticio descarregada i obtenim una llista d'elements descarregats
					elementsDescarregats = descarrega.parseRequest(new ServletRequestContext(peticio));
				} catch (FileUploadException e) {
					// Si hi ha algun problema descarregant el fitxer de la sol·licitud
					throw new RuntimeException("Hi ha hagut un problema descarregant el fitxer del certificat.");
				}
				
				// Iterem amb la llista d'elements descarregats
				Iterator<FileItem> iteracio = elementsDescarregats.iterator();
				
				if (this.esLocal) {
					// En el cas que es tracti d'una connexió local
					// S'utilitzen els camps per autenticar-se amb usuari i contrasenya en forma de text
					
					while (iteracio.hasNext()) {
						// Obtenim cadascun dels elements descarregats de la sol·licitud
						FileItem element = iteracio.next();
						String camp = element.getFieldName();
						
						if (element.isFormField()) {
							// Comprovem si l'element és un dels camps de text d'usuari o contrasenya
							
							if (camp.equals("usuariadm")) {
								usuari = element.getString();
							}
							
							if (camp.equals("contrasenyaadm")) {
								contrasenya = element.getString();
							}
						}
					}
					
					if (!this.hiHaAdministrador) {
						// En el cas que no hagi cap administrador
						// Cerquem l'usuari a la base de dades utilitzant usuari/certificat
						administradorCa = ca.cercarAdministrador(this.usuari, this.certificat);
						existeixUsuari = administradorCa != null;
						
						if (existeixUsuari) {
							// En el cas que existeixi aquest usuari, verifiquem que la contrasenya introduida sigui igual a la de la base de dades
							contrasenyaIgual = administradorCa.esContrasenya(this.contrasenya);
							
							if (contrasenyaIgual) {
								// En el cas que la contrasenya sigui igual a l'emmagatzemada a la base de dades
								// Establim l'administrador com a l'administrador actiu de la CA
								ca.setAdministrador(administradorCa);
								// Incloem l'atribut 'autenticat' a la sessió
								sessio.setAttribute("autenticat", ca);
								// Al tractar-se d'un usuari autenticat s'inclou una durada de sessió superior a la inicial
								sessio.setMaxInactiveInterval(duracioSessioAdministrador);
							} else {
								// La contrasenya introduida no coincideix amb la de la base de dades
								missatgeError = "La contrasenya introdu\u00efda es err\u00f2nia";
							}
						} else {
							// Si no existeix l'usuari
							missatgeError = "No existeix l'usuari introdu\u00eft";
						}
					}
				} else {
					// En el cas que es tracti d'una connexió remota
					// S'utilitza el fitxer PEM del certificat en format base 64 per identificar l'usuari
					
					while (iteracio.hasNext()) {
						// Obtenim cadascun dels elements descarregats de la sol·licitud
						FileItem element = iteracio.next();
						String camp = element.getFieldName();
						
						if (element.isFormField()) {
							// Comprovem si és un element relacionat amb un camp de text i passem a comprovar el següent element
							continue;
						} else if (camp.equals("certificatadm")) {
							// Comprovem si l'element està relacionat amb l'explorador d'arxius i capturem el fitxer
							if (!"".equals(element.getName())) {
								// Obtenim el fitxer que contingui el certificat en format PEM
								InputStream fitxerDescarregat = element.getInputStream();
								// Capturem el certificat codificat en base 64
								this.certificat = new Certificat().deFitxerPEM(fitxerDescarregat);
								
								if (this.certificat != null && this.certificat.getCertificat() != null) {
									// Si existeix certificat...
									
									if (this.certificat.getEmissor().equals(ca.getNomDistingitCa())) {
										// Comprovem si el certificat proposat va ser expedit pel certificat de la CA
										
										if (this.certificat.verificar(ca.getClauPublicaCa()) == 0) {
											// El certificat està ben signat i no s'ha modificat des de la seva creació
											// Cerquem el certificat a la base de dades
											Certificat certificatBD = ca.cercarCertificat(this.certificat);
											
											// Cerquem si el certificat està registrat a la base de dades...
											if (certificatBD != null) {
												
												// El certificat està a la base de dades.... però cal comprovar la data de revocació i la raons.
												if (certificatBD.getDataRevocacio() != null && certificatBD.getRaons() != CRLReason.removeFromCRL) {
													// No es pot validar amb certificat aquest administrador
													missatgeError = "Aquest certificat est\u00e0 revocat";
												} else {
													if (!this.hiHaAdministrador) {
														// En el cas que es tracti d'un certificat administrador no revocat
														// El sistema permet assignar l'administrador certificat a la CA
														administradorCa = ca.cercarAdministrador(null, this.certificat);
														this.esCertificat = administradorCa != null;
														
														if (esCertificat) {
															// Validem a l'usuari i establim l'administrador com a l'administrador de la CA
															ca.setAdministrador(administradorCa);
															// Incloem l'atribut 'autenticat' a la sessió
															sessio.setAttribute("autenticat", ca);
															
															// Al tractar-se d'un usuari autenticat s'inclou una durada de sessió superior a la inicial
															sessio.setMaxInactiveInterval(duracioSessioAdministrador);
														} else {
															missatgeError = "Aquest certificat no pertany a un usuari administrador";
														}
													}
												}
												
											} else {
												// El certificat no es troba a la base de dades
												missatgeError = "Aquest certificat no est\u00e0 a la base de dades";
											}
										} else {
											// El certificat no està ben signat o ha estat modificat des de la seva creació
											missatgeError = "El certificat d'administrador no es v\u00e0lid.";
										}
									} else {
										// El certificat no pertany a l'autoritat de certificació configurada en aquest servidor
										missatgeError = "Aquest certificat no pertany a aquesta CA";
									}
								} else {
									missatgeError = "El fitxer no contenia un certificat.";
								}
								// Deixem de fer servir el flux del fitxer
								fitxerDescarregat.close();
							} else {
								missatgeError = "S'ha de seleccionar un fitxer amb el certificat.";
							}
						}
					}
				}
			} 
		} 
		// En el cas que l'usuari s'hagi validat correctament a través de certificat o amb usuari/contrasenya
		// Redirigim al Servlet que administra el sistema
		if (sessio.getAttribute("autenticat") != null) {
			// Redirigim amb el mètode sendRedirect de la resposta
			resposta.sendRedirect(resposta.encodeRedirectURL(peticio.getContextPath() + "/administracio"));
		} else {
			// Mostrem el formulari per pantalla
			// Obtenim el objecte per la sortida del contingut de la resposta al client
			resposta.setContentType("text/html");
			PrintWriter sortida = resposta.getWriter();

			// Construïm els enllaços de la plana
			enllacIndex = resposta.encodeURL(peticio.getContextPath() + "/index.html");
			enllacAutenticacio = resposta.encodeURL(peticio.getContextPath() + "/autenticacioadministrador");
			// Enviem el contingut HTML al client
			sortida.println(this.planaAutenticacio());
		}
	}
	
	/**
	 * Construeix el codi HTML de l'autenticació de l'usuari administrador
	 */
	private String planaAutenticacio() {
		String plana = new String();
		plana = plana + "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n";
		plana = plana + "<html>\n";
		plana = plana + "<head>\n";
		plana = plana + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n";	
		plana = plana + "<title>Acc\u00e9s administraci\u00f3 de la CA</title>\n";
		plana = plana + "</head>\n";
		plana = plana + "<body>\n";
		plana = plana + "<a href=\"" + this.enllacIndex + "\">Tornar a p\u00e0gina d'inici</a>\n";
		plana = plana + "<h1 align=\"center\">AUTORITAT DE CERTIFICACI\u00d3 UOC-CA</h1>\n";
		plana = plana + "<br>\n";
		
		plana = plana + "<form action=\"" + this.enllacAutenticacio + "\" method=\"post\" enctype=\"multipart/form-data\">";
		
		// Formulari pel control de l'autenticació de l'usuari administrador
		plana = plana + "<fieldset>";
			plana = plana + "<legend>AUTENTICACI\u00d3 AMB CONTRASENYA (CONNEXI\u00d3 LOCAL)</legend>";
			// S'activen els camps per l'autenticació de l'usuari administrador
			// tant sols quan es tracti d'una connexió local i no hi hagi cap
			// administrador assignat en l'autoritat de certificació
			if (esLocal && !hiHaAdministrador) {
				plana = plana + "<label>Usuari: <input type=\"text\" name=\"usuariadm\" value=\"\" size=\"16\" style=\"margin-left: 4.7em\"></label>";
				plana = plana + "<br>";
				plana = plana + "<label>Contrasenya: <input type=\"password\" name=\"contrasenyaadm\" value=\"\" size=\"16\" style=\"margin-left: 1.4em\"></label>";
			} else {
				// En el cas contrari s'imposibiliten els camps i es canvien a un color grisenc
				plana = plana + "<font color=\"gray\">";
				plana = plana + "<label>Usuari: <input type=\"text\" name=\"usuariadm\" value=\"\" size=\"16\" style=\"margin-left: 4.7em\" disabled></label>";
				plana = plana + "<br>";
				plana = plana + "<label>Contrasenya: <input type=\"password\" name=\"contrasenyaadm\" value=\"\" size=\"16\" style=\"margin-left: 1.4em\" disabled></label>";
				plana = plana + "</font>";
			}
		plana = plana + "<br><br>";
		plana = plana + "</fieldset>";
		plana = plana + "<br><br>";
		
		// Formulari pel control de l'autenticació amb certificat d'un usuari administrador
		plana = plana + "<fieldset>";
			plana = plana + "<legend>AUTENTICACI\u00d3 AMB CERTIFICAT (CONNEXI\u00d3 REMOTA)</legend>";
			plana = plana + "Tinc un fitxer PEM amb el certificat d'usuari:";
			plana = plana + "<br><br>";
			
			// S'activen el fitxer amb el certificat tan solament quan no es tracti d'una connexió local
			// i no hi hagi cap administrador assignat en l'autoritat de certificació
			if (!esLocal && !hiHaAdministrador) {
				plana = plana + "<label>Sel\u00b7leccioneu el fitxer: <input type=\"file\" name=\"certificatadm\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\"></label>";
			} else {
				// En el cas contrari s'imposibiliten els camps i es canvien a un color grisenc
				plana = plana + "<font color=\"gray\">";
				plana = plana + "<label>Sel\u00b7leccioneu el fitxer: <input type=\"file\" name=\"certificatadm\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" disabled></label>";
				plana = plana + "</font>";
			}
		plana = plana + "<br><br>";
		plana = plana + "</fieldset>";
		
		plana = plana + "<font color=\"red\"><b>" + this.missatgeError + "</b></font>";
		plana = plana + "<br><br>";
		
		// Si no hi ha administrador es permet acceptar o esborrar els canvis
		if (!hiHaAdministrador) {
			// Botons que controlen l'esborrat i l'enviament de dades
			plana = plana + "<input type=\"reset\" name=\"esborrar\" value=\"Esborrar Dades\" style=\"width: 200px; height: 35px; font-size: 18px\">";
			plana = plana + "<input type=\"submit\" name=\"autenticar\" value=\"Enviar Dades\" style=\"margin-left: 4em; width: 200px; height: 35px; font-weight: bold; font-size: 18px\">";
		} else {
			// Botons que controlen l'esborrat i l'enviament de dades
			plana = plana + "<input type=\"reset\" name=\"esborrar\" value=\"Esborrar Dades\" style=\"width: 200px; height: 35px; font-size: 18px\" disabled>";
			plana = plana + "<input type=\"submit\" name=\"autenticar\" value=\"Enviar Dades\" style=\"margin-left: 4em; width: 200px; height: 35px; font-weight: bold; font-size: 18px\" disabled>";
		}
		plana = plana + "</form>";
		plana = plana + "<p style=\"position: fixed; bottom: 0px; right: 0px\" align=\"right\">@ Marta Vidal Roca (2011) </p>\n";
		plana = plana + "</body>\n";
		plana = plana + "</html>\n";
		return plana;
	}

}

package uoc.tfc.ca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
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
import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 *  Servlet de recollida de dades per a la generació de certificats d'usuari.
 *
 *  Documents d'entrada al servlet (POST):
 *  Paràmetre 'opcio' (formulari) = peticio -> PKCS#10
 *  Paràmetre 'opcio' (formulari) = autosignat -> certificat X.509
 *  Paràmetre 'opcio' (formulari) = formulari -> camps amb les dades
 *
 *  Documents de sortida del servlet:
 *  El servlet envia idealment un fitxer amb la clau privada i el certficat en format PKCS#12 (.p12) per a l'opció 'formulari'
*   i un fitxer amb el certificat en format PEM (.pem) per a les opcions 'peticio' i 'autosignat'.
*   Si hi ha algun error envia un formulari HTML amb el missatge d'error.  
 */
@WebServlet(description = "Sol.licitud de certificats d'usuari", urlPatterns = { "/formularicertificat" })
public class ServletFormulariCertificat extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
	// Variables de configuració que poden obtenir-se des de la petició (GET / POST)
	private String opcio;
	// These fields hold per-request state on the single servlet instance that serves every
	// request. They are read later by planaFormulari, and the synchronized doGet and doPost let
	// only one request use them at a time.
	private String nom;
	private String cognoms;
	private String adreca;
	private String usuari;
	private String contrasenya;
	private String organitzacio;
    private String departament;
    private String ciutat;
    private String provincia;
    private String pais;
    private String missatgeError;

    // This flag decides whether planaFormulari draws the form greyed out and disabled.
    private boolean caAturada; 
    
    /* Obté la petició des del navegador i envia el formulari inicial per a sel·leccionar l'opció
     * de sol·licitud de certificat (@see doPost)
     */
    @Override
    protected synchronized void doGet(HttpServletRequest peticio, HttpServletResponse resposta) throws ServletException, IOException {
    	// Opció inicial del formulari
    	this.opcio = "formulari";
    	
    	// Valors inicials dels camps del formulari
    	nom = "";
    	cognoms = "";
    	adreca = "";
    	usuari = "";
    	contrasenya = "";
    	organitzacio = "";
        departament = "";
        ciutat = "";
        provincia = "";
        pais = "";
        
        // Missatge d'error inicialment buit
        missatgeError = "";
        
        // Context del servlet
        ServletContext context = this.getServletContext();

        // Agafa l'atribut CA el qual és un objecte de tipus AutoritatCertificacio 
        AutoritatCertificacio ca = (AutoritatCertificacio) context.getAttribute("CA");
        
        // Comprova si la CA es encara operativa (no aturada)
        caAturada = ca.esAturada();
        // This message is shown in red under the disabled form.
        if (caAturada) {
        	missatgeError = "No es poden demanar certificats. La CA es aturada en aquest moment.";
        }
        
        // Imprimeix el formulari
        resposta.setContentType("text/html");
        PrintWriter out = resposta.getWriter();
        out.println(planaFormulari());
    }

    /* Procesa la petició (POST) i envia el resultat a la resposta. 
     * El resultat pot ser un missatge d'error o bé un document amb la clau i el certificat
     * de signatura digital emès per la CA.
     */
    @Override
    protected synchronized void doPost(HttpServletRequest peticio, HttpServletResponse resposta) throws ServletException, IOException {
        InputStream fitxerDescarregat = null;
        boolean faltaCampObligatori = false;
        // The fields survive between requests, so the message must be cleared here. The check at
        // the end treats an empty message as success, meaning a file was already sent.
        missatgeError = "";
        
    	// Context del servlet
        ServletContext context = this.getServletContext();

        // Agafa l'atribut CA el qual és un objecte de tipus AutoritatCertificacio 
        AutoritatCertificacio ca = (AutoritatCertificacio) context.getAttribute("CA");
        
        // Comprova si la CA es encara operativa (no aturada)
        caAturada = ca.esAturada();
        if (!caAturada) {
	        // Factoria per a obtenir els camps del formulari
	        FileItemFactory factoria = new DiskFileItemFactory();
	        // DiskFileItemFactory is used with its defaults. getString and getInputStream below
	        // read each item from whatever storage the factory chose.
	        ServletFileUpload descarrega = new ServletFileUpload(factoria);
	        List<FileItem> elementsDescarregats = null;
	        try { // Obté els camps del formulari
	            elementsDescarregats = descarrega.parseRequest(new ServletRequestContext(peticio));
	        } catch (FileUploadException e) {
	            // A form that cannot be parsed ends the request with a RuntimeException instead of
	            // the HTML form with a message.
	            throw new RuntimeException("Hi ha hagut un problema llegint el formulari.");
	        }
	
	        // Identifica l'opció escollida (peticio / autosignat / formulari).
	        // Despres decideix el mètode de processament de l'opció.
	        ListIterator<FileItem> iteracio = elementsDescarregats.listIterator();
	        // This first pass only finds the option, and if 'opcio' is sent more than once the
	        // last value wins. If no 'opcio' field arrives, the field keeps whatever value the
	        // previous request left on this servlet instance.
	        while (iteracio.hasNext()) {
	            FileItem element = iteracio.next();
	            String camp = element.getFieldName();
	            if (camp.equals("opcio")) {
	            	// Obté l'opció escollida.
	            	this.opcio = element.getString();
	            }
	        }
	        // The same iterator is reused by the branch loops below, so it must be wound back to
	        // the first item here. Without this, each branch would start at the end of the list
	        // and see no fields at all.
	        while (iteracio.hasPrevious()) {
	        	// Torna a l'inici de la llista.
	        	iteracio.previous();
	        }
	        
	        // Only one of the three branches can match, because opcio does not change once the
	        // first pass is done. Whichever branch runs consumes the rest of the iterator.
	        if (opcio.equals("peticio")) {
	            while (iteracio.hasNext()) {
	            	// Processa el formulari següent.
	                FileItem element = iteracio.next();
	                String camp = element.getFieldName();
	                
	                // Obté l'element PKCS#10 amb la petició de certificació i el mostra.
		            if (camp.equals("fitxerpkcs10")) {
		            	// SI el fitxer está buit, genera algun missatge d'error i torna a formulari buit.
		            	if ("".equals(element.getName())) {
		            		// An empty file name is how the upload reports a file input with no
		            		// file chosen. In that case nothing is read.
		            		missatgeError = "Fa falta seleccionar un fitxer.";
		            	} else {
		            		fitxerDescarregat = element.getInputStream();
		            		PeticioCertificacio fitxerPKCS10 = new PeticioCertificacio();
		            		// A null request means the uploaded PEM did not hold a PKCS#10
		            		// request. That case is reported by the else branch below.
		            		PKCS10CertificationRequest PKCS10 = fitxerPKCS10.deFitxerPem(fitxerDescarregat).getPeticioCertificat();
		            		if (PKCS10 != null) {
		            			try {
		            				// Verifica la signatura de la petició de certificació.
									if (PKCS10.verify()) {
										// Genera el certificat de l'usuari
                                        FileInputStream llegir = ca.certificatUsuari(PKCS10);
                                        if (llegir != null) {
                                            // Defineix el tipus de document de sortida i l'envia al navegador.
                                            resposta.reset();
                                            resposta.setContentType("application/octet-stream");
                                            resposta.setHeader("Content-Disposition", "attachment; filename=\"certificat.pem\"");
                                            // Once the output stream has been taken, getWriter can
                                            // no longer be used on this response. So the success
                                            // path must leave missatgeError empty to keep the HTML
                                            // form from being written afterwards.
                                            ServletOutputStream enviarFitxer = resposta.getOutputStream();
                                        	int i = 0;
                                        	byte[] buffer = new byte[4096];
                                        	// read returns -1 at end of stream, and only the i
                                        	// bytes actually read are written. For example, a file
                                        	// of 10000 bytes is sent as 4096, 4096 and 1808 bytes.
                                        	try {
                                        		while ((i = llegir.read(buffer, 0, 4096)) != -1) {
                                        			enviarFitxer.write(buffer, 0, i);
                                        		}
                                        	} finally {
                                        		llegir.close();
                                        	}
		                            		enviarFitxer.flush();
		                            		enviarFitxer.close();
                                        } else {
                                        	missatgeError = "No s'ha pogut crear el certificat.";
                                        }
									} else {
										missatgeError = "La signatura de la petició de certificació no és vàlida.";
									}
								} catch (InvalidKeyException e) {
									missatgeError = "La clau de la petició de certificació es incorrecta.";
								} catch (NoSuchAlgorithmException e) {
									missatgeError = "L'algorisme necessari per llegir la petició de certificació no existeix.";
								} catch (NoSuchProviderException e) {
									missatgeError = "No existeix el proveïdor necessari per tractar la petició de certificació.";
								} catch (SignatureException e) {
									missatgeError = "Hi ha hagut un problema amb la signatura de la petició de certificació.";
								}
		            		} else {
		            			missatgeError = "El fitxer no contenia una petició de certificació.";
		            		}
		            		// The upload stream is closed after every outcome of the branch above,
		            		// whether or not a certificate was sent.
		            		fitxerDescarregat.close();
		            	} 
		            }
	            }
	        }
	        
	        if (opcio.equals("autosignat")) {
	            while (iteracio.hasNext()) {
	            	// Processa el formulari següent.
	                FileItem element = iteracio.next();
	                String camp = element.getFieldName();
	                
	                // Obté el certificat autosignat i el mostra.
	                if (camp.equals("fitxerautosignat")) {
	                	// Si el fitxer está buit, genera algun missatge d'error i torna a formulari buit.
	                	if ("".equals(element.getName())) {
	                		missatgeError = "Fa falta seleccionar un fitxer.";
	                	} else {
		            		fitxerDescarregat = element.getInputStream();
		            		Certificat fitxerCertificat = new Certificat();
		            		X509Certificate certificatAutosignat = fitxerCertificat.deFitxerPEM(fitxerDescarregat).getCertificat();
		            		if (certificatAutosignat != null) {
		            			try {
		            				// Verifica que el certificat sigui vàlid.
									certificatAutosignat.checkValidity();

									// Verifica la signatura amb la mateixa clau pública del certificat per a veure si está degudament signat.
			                        PublicKey clauPublica = certificatAutosignat.getPublicKey();
			                        // Verifying with the certificate's own public key only
			                        // succeeds if the certificate was signed with the matching
			                        // private key, that is, if it is self-signed.
			                        certificatAutosignat.verify(clauPublica);
			                        
			                        // Si tot es correcte genera el certificat de l'usuari i el mostra.
									FileInputStream llegir = ca.certificatUsuari(certificatAutosignat);
	                                if (llegir != null) {
	                                    // Defineix el tipus de document de sortida i l'envia al navegador.
	                                    resposta.reset();
	                                    resposta.setContentType("application/octet-stream");
	                                    resposta.setHeader("Content-Disposition", "attachment; filename=\"certificat.pem\"");
	                                    ServletOutputStream enviarFitxer = resposta.getOutputStream();
	                                	int i = 0;
                                    	byte[] buffer = new byte[4096];
	                                	try {
	                                		while ((i = llegir.read(buffer, 0, 4096)) != -1) {
	                                			enviarFitxer.write(buffer, 0, i);
	                                		}
	                                	} finally {
	                                		llegir.close();
	                                	}
	                            		enviarFitxer.flush();
	                            		enviarFitxer.close();
	                                } else {
	                                	missatgeError = "No s'ha pogut crear el certificat.";
	                                }
								} catch (InvalidKeyException e) {
									missatgeError = "La clau del certificat autosignat es incorrecta.";
								} catch (NoSuchAlgorithmException e) {
									missatgeError = "L'algorisme necessari per llegir el certificat autosignat no existeix.";
								} catch (NoSuchProviderException e) {
									missatgeError = "No existeix el proveïdor necessari per tractar el certificat autosignat.";
								} catch (SignatureException e) {
									missatgeError = "Hi ha hagut un problema amb la signatura del certificat autosignat.";
								} catch (CertificateExpiredException e) {
									missatgeError = "El certificat autosignat està caducat.";
								} catch (CertificateNotYetValidException e) {
									missatgeError = "El certificat autosignat encara no es vàlid.";
								} catch (CertificateException e) {
									missatgeError = "Hi ha hagut un problema verificant el certificat autosignat.";
								}
		            		} else {
		            			missatgeError = "El fitxer no contenia un certificat.";
		            		}
		            		fitxerDescarregat.close();
	                	} 
		            } 
	            }
	        }
	
	        if (opcio.equals("formulari")) {
	            while (iteracio.hasNext()) {
	            	// Processa el formulari següent.
	                FileItem element = iteracio.next();
	                String camp = element.getFieldName();

	                // Obté el camp 'Nom'.
	                if (camp.equals("nom")) {
	                	nom = element.getString();
	                	if (nom.length() == 0) {
	                		faltaCampObligatori = true;
	                		// Each empty mandatory field appends its label and ", " to the
	                		// message. For example, empty nom and pais give "Nom, Pais, ", which
	                		// the check after the loop then prefixes.
	                		missatgeError = missatgeError + "Nom, ";
	                	}
		            }
	                // Obté el camp 'Cognoms'.
	                if (camp.equals("cognoms")) {
	                	cognoms = element.getString();
	                	if (cognoms.length() == 0) {
	                		faltaCampObligatori = true;
	                		missatgeError = missatgeError + "Cognoms, ";
	                	}
		            }
	                // Obté el camp 'Adreça'.
	                if (camp.equals("adreca")) {
	                	adreca = element.getString();
	                	if (adreca.length() == 0) {
	                		faltaCampObligatori = true;
	                		missatgeError = missatgeError + "Adreça correu, ";
	                	}
		            }
	                // Obté el camp 'Nom usuari'.
	                if (camp.equals("usuari")) {
	                	usuari = element.getString();
	                	if (usuari.length() == 0) {
	                		faltaCampObligatori = true;
	                		missatgeError = missatgeError + "Nom usuari, ";
	                	}
		            }
	                // Obté el camp 'Contrasenya'.
	                if (camp.equals("contrasenya")) {
	                	contrasenya = element.getString();
	                	if (contrasenya.length() == 0) {
	                		faltaCampObligatori = true;
	                		missatgeError = missatgeError + "Contrasenya, ";
	                	}
		            }
	                // Obté el camp 'Organitzacio'.
	                if (camp.equals("organitzacio")) {
	                	// Organitzacio, departament, ciutat and provincia are optional. They may
	                	// reach the CA as empty strings, never as null.
	                	organitzacio = element.getString();
		            }
	                // Obté el camp 'Departament'.
	                if (camp.equals("departament")) {
	                	departament = element.getString();
		            }
	                // Obté el camp 'Ciutat'.
	                if (camp.equals("ciutat")) {
	                	ciutat = element.getString();
		            }
	                // Obté el camp 'Provincia'.
	                if (camp.equals("provincia")) {
	                	provincia = element.getString();
		            }
	                // Obté el camp 'Pais'.
	                if (camp.equals("pais")) {
	                	pais = element.getString();
	                	// The country is upper-cased before the empty check, so "es" is sent to
	                	// the CA as "ES". The two-letter limit is set only by the HTML maxlength,
	                	// not here.
	                	pais = pais.toUpperCase();
	                	if (pais.length() == 0) {
	                		faltaCampObligatori = true;
	                		missatgeError = missatgeError + "Pais, ";
	                	}
	                }
	            }
	            // The prefix is added only once, after all fields are read, so it appears before
	            // the list of labels.
	            if (faltaCampObligatori) {
	            	// Si no es complexen alguns camps obligatoris se torna a imprimir el formulari inicial
	                // amb un missatge d'error adient.
	            	missatgeError = "Falten introduir els següents camps obligatoris: " + missatgeError;
	            } else {
		            // The name passed to the CA is nom and cognoms joined by one space. For
		            // example, "Anna" and "Puig" give "Anna Puig".
		            ByteArrayOutputStream escriure = ca.certificatUsuari(nom + " " + cognoms, departament, organitzacio, pais, provincia, ciutat, adreca, usuari, contrasenya);
		            if (escriure != null) {
			            // Genera el paquet PKCS#12 (.p12) i el mostra.
			            resposta.reset();
			            resposta.setContentType("application/octet-stream");
			            // The user name becomes the download name inside a quoted filename parameter,
			            // so it goes through nomFitxer first. For example, usuari jo"an gives
			            // jo_an.p12.
			            resposta.setHeader("Content-Disposition", "attachment; filename=\"" + nomFitxer(usuari) + ".p12\"");
			            ServletOutputStream enviarFitxer = resposta.getOutputStream();
                    	int i = 0;
                    	byte[] buffer = new byte[4096];
                    	// The PKCS#12 bytes are copied out of the ByteArrayOutputStream and
                    	// streamed in 4096-byte chunks, like the PEM downloads.
                    	ByteArrayInputStream llegir = new ByteArrayInputStream(escriure.toByteArray());
                    	while ((i = llegir.read(buffer, 0, 4096)) != -1) {
                    		enviarFitxer.write(buffer, 0, i);
                    	}
                    	escriure.close();
                    	llegir.close();
                    	enviarFitxer.flush();
                    	enviarFitxer.close();
                    } else {
                    	missatgeError = "No s'ha pogut crear el fitxer PKCS#12 amb la clau i el certificat.";
                    }
	            }
	        }
        } else {
        	missatgeError = "No es poden demanar certificats. La CA es aturada en aquest moment.";
        }
        
        // Si no s'ha pogut obtenir el certificat per alguna raó s'imprimeix el formulari amb l'error.
        if (!missatgeError.equals("")) {
	        resposta.setContentType("text/html");
	        PrintWriter out = resposta.getWriter();
	        out.println(planaFormulari());
        }
    }

    /*  Substitueix els caràcters de control, les cometes i les barres invertides
     *  d'un nom de fitxer per a la capçalera Content-Disposition.
     */
    private String nomFitxer(String valor) {
    	// String.valueOf turns a null user name into the text "null" instead of throwing.
    	String text = String.valueOf(valor);
    	StringBuilder resultat = new StringBuilder(text.length());
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		// Characters below 0x20, DEL (0x7f), double quote and backslash each become '_', so
    		// the result has the same length as the input. For example, a"b becomes a_b. Other
    		// characters, including non-ASCII ones, pass through unchanged.
    		if (c < 0x20 || c == 0x7f || c == '"' || c == '\\') {
    			resultat.append('_');
    		} else {
    			resultat.append(c);
    		}
    	}
    	return resultat.toString();
    }

    /*  Escapa els caràcters especials d'HTML d'un valor introduït per l'usuari.
     */
    private String escapar(String valor) {
    	// "&" is replaced first so that the entities added by the later replacements are not
    	// escaped a second time. For example, <a> becomes &lt;a&gt; rather than &amp;lt;a&amp;gt;.
    	// A null value becomes the text "null".
    	String text = String.valueOf(valor);
    	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&#39;");
    }

    /*  Construeix i retorna un html amb el formulari web per a la sol·licitud
     *  del certificat de l'usuari.
     */
    private String planaFormulari() {
    	// The script picks radios by position: opcio[0] is peticio, opcio[1] is autosignat,
    	// opcio[2] is formulari. Reordering the radio inputs below would make the file and text
    	// fields check the wrong option.
    	String planaFormulari = 
    			"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
    			"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
    			"<title>Sol·licitud de certificat</title>" +
	    		"<script>" +
	    		"function activarPeticio(form) {" +
	    		"form.opcio[0].checked = true;" +
	    		"}" +
	    		"function activarCertificat(form) {" +
			    "form.opcio[1].checked = true;" +
			    "}" +
	    		"function activarFormulari(form) {" +
	    		"form.opcio[2].checked = true;" +
	    		"}" +
			    "</script></head>" +
	    		"<body><a href=\"index.html\">Tornar a pàgina d'inici</a>" +
	    		"<h1 align=\"center\">AUTORITAT DE CERTIFICACIÓ UOC-CA</h1><br>" +
    			"<form action=\"formularicertificat\" method=\"post\" enctype=\"multipart/form-data\">";
    	// Browsers do not submit disabled inputs, so while the CA is stopped the form cannot send
    	// an option or any data. doPost still checks esAturada on its own.
    	if (caAturada) {
    		// Si la CA es aturada els camps del formulari apareixen en gris i desabilitats.
	    	planaFormulari +=
   	    		"<font color=\"gray\">" +
	    		"<fieldset>" +
   	    		"<label>" +
	    		"<input type=\"radio\" name=\"opcio\" value=\"peticio\" disabled>" +
   	    		"<b>PETICIÓ DE CERTIFICACIÓ:</b>" +
	    		"</label>" + 
	    		"\tTinc un fitxer PEM amb la petició de certificació PKCS#10." +
	    		"<br><br>" +
	    		"Sel·leccioneu el fitxer: <input type=\"file\" name=\"fitxerpkcs10\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" onclick=\"activarPeticio(this.form)\"  disabled>" +
	    		"<br><br>" +
	    		"</fieldset>" +
	    		"<br>" +
	    		"<fieldset>" +
	    		"<label>" +
	    		"<input type=\"radio\" name=\"opcio\" value=\"autosignat\" disabled>" +
	    		"<b>CERTIFICAT AUTOSIGNAT:</b>" +
	    		"</label>" +
	    		"\tTinc un fitxer PEM amb un certificat autosignat (signat amb la meva clau privada)." +
	    		"<br><br>" +
	    		"Sel·leccioneu el fitxer: <input type=\"file\" name=\"fitxerautosignat\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" onclick=\"activarCertificat(this.form)\" disabled>" +
	    		"<br><br>" +
	    		"</fieldset>" +
	    		"<br>" +
	    		"<fieldset>" +
	    		"<label>" +
	    		"<input type=\"radio\" name=\"opcio\" value=\"formulari\" disabled>" +
	    		"<b>FORMULARI DE PETICIÓ:</b>" +
	    		"</label>" +
	    		"\tNo tinc cap fitxer. Vull que la CA generi la meva clau privada i el certificat amb la clau pública." +
	    		"<br><br>" +
	    		"Omplir el formulari següent. Els camps marcats amb (*) són obligatoris:" +
	    		"<table>" +
   	    		"<tr>" +
   	    		"<td>" +
	    		"<label>Nom (*): <input type=\"text\" name=\"nom\" value=\"" + escapar(nom) + "\" size=\"32\" style=\"margin-left: 5.4em\" onclick=\"activarFormulari(this.form)\" disabled></label>" +
	    		"</td>" +
	    		"<td>" +
	    		"<label>Organització / Empresa: <input type=\"text\" name=\"organitzacio\" value=\"" + escapar(organitzacio) + "\" size=\"32\" onclick=\"activarFormulari(this.form)\" disabled></label>" +
	    		"</td>" +
	    		"</tr>" +
	    		"<tr>" +
	    		"<td>" +
	    		"<label>Cognoms (*): <input type=\"text\" name=\"cognoms\" value=\"" + escapar(cognoms) + "\" size=\"32\" style=\"margin-left: 2.9em\" onclick=\"activarFormulari(this.form)\" disabled></label>" +
	    		"</td>" +
	    		"<td>" +
	    		"<label>Departament / Unitat: <input type=\"text\" name=\"departament\" value=\"" + escapar(departament) + "\" size=\"32\" style=\"margin-left: 1.4em\" onclick=\"activarFormulari(this.form)\" disabled></label>" +
	    		"</td>" +
	    		"</tr>" +
	    		"<tr>" +
	    		"<td>" +
	    		"<label>Adreça correu (*): <input type=\"text\" name=\"adreca\" value=\"" + escapar(adreca) + "\" size=\"32\" onclick=\"activarFormulari(this.form)\" disabled></label>" +
	    		"</td>" +
	    		"<td>" +
	    		"<label>Ciutat: <input type=\"text\" name=\"ciutat\" value=\"" + escapar(ciutat) + "\" size=\"32\" style=\"margin-left: 9.7em\" onclick=\"activarFormulari(this.form)\" disabled></label>" +
	    		"</td>" +
	    		"</tr>" +
	    		"<tr>" +
	    		"<td>" +
	    		"<label>Nom usuari (*): <input type=\"text\" name=\"usuari\" value=\"" + escapar(usuari) + "\" size=\"32\" style=\"margin-left: 1.5em\" onclick=\"activarFormulari(this.form)\" disabled></label>" +
	    		"</td>" +
	    		"<td>" +
	    		"<label>Estat / Provincia: <input type=\"text\" name=\"provincia\" value=\"" + escapar(provincia) + "\" size=\"32\" style=\"margin-left: 3.9em\" onclick=\"activarFormulari(this.form)\" disabled></label>" +
	    		"</td>" +
	    		"</tr>" +
	    		"<tr>" +
	    		"<td>" +
	    		"<label>Contrasenya (*): <input type=\"password\" name=\"contrasenya\" value=\"\" size=\"16\" style=\"margin-left: 1em\" onclick=\"activarFormulari(this.form)\" disabled></label>" +
	    		"</td>" +
	    		"<td>" +
	    		"<label>Pais (*): <input type=\"text\" name=\"pais\" value=\"" + escapar(pais) + "\" size=\"2\" maxlength=\"2\" style=\"margin-left: 9.1em\" onclick=\"activarFormulari(this.form)\" disabled></label> Codi de dues lletres (ES, UK, US, ...)" +
	    		"</td>" +
	    		"</tr>" +
	    		"</table>" +
	    		"<br>" +
	    		"</fieldset>" +
	    		"<font color=\"red\"><b>" + missatgeError + "</b></font><br><br>" +
	    		"<input type=\"reset\" name=esborrarformulari value=\"Esborrar Formulari\" style=\"width: 200px; height: 35px; font-size: 18px\" disabled>" +
	    		"<input type=\"submit\" name=enviarformulari value=\"Enviar Formulari\" style=\"margin-left: 4em; width: 200px; height: 35px; font-weight: bold; font-size: 18px\" disabled>" +
	    		"</font>";
    } else {
    		// Si la CA está operativa els camps del formulari estan disponibles i s'introdueixen dades.
	    	planaFormulari +=
	    		"<fieldset>" +
   	    		"<label>" +
	    		"<input type=\"radio\" name=\"opcio\" value=\"peticio\"" + ((opcio.equals("peticio"))?" checked":"") + ">" +
   	    		"<b>PETICIÓ DE CERTIFICACIÓ:</b>" +
	    		"</label>" + 
	    		"\tTinc un fitxer PEM amb la petició de certificació PKCS#10." +
	    		"<br><br>" +
	    		"Sel·leccioneu el fitxer: <input type=\"file\" name=\"fitxerpkcs10\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" onclick=\"activarPeticio(this.form)\">" +
	    		"<br><br>" +
	    		"</fieldset>" +
	    		"<br>" +
	    		"<fieldset>" +
	    		"<label>" +
	    		"<input type=\"radio\" name=\"opcio\" value=\"autosignat\"" + ((opcio.equals("autosignat"))?" checked":"") + ">" +
	    		"<b>CERTIFICAT AUTOSIGNAT:</b>" +
	    		"</label>" +
	    		"\tTinc un fitxer PEM amb un certificat autosignat (signat amb la meva clau privada)." +
	    		"<br><br>" +
	    		"Sel·leccioneu el fitxer: <input type=\"file\" name=\"fitxerautosignat\" value=\"\" size=\"60\" style=\"margin-left: 1.4em\" onclick=\"activarCertificat(this.form)\">" +
	    		"<br><br>" +
	    		"</fieldset>" +
	    		"<br>" +
	    		"<fieldset>" +
	    		"<label>" +
	    		"<input type=\"radio\" name=\"opcio\" value=\"formulari\"" + ((opcio.equals("formulari"))?" checked":"") + ">" +
	    		"<b>FORMULARI DE PETICIÓ:</b>" +
	    		"</label>" +
	    		"\tNo tinc cap fitxer. Vull que la CA generi la meva clau privada i el certificat amb la clau pública." +
	    		"<br><br>" +
	    		"Omplir el formulari següent. Els camps marcats amb (*) són obligatoris:" +
	    		"<table>" +
   	    		"<tr>" +
   	    		"<td>" +
	    		"<label>Nom (*): <input type=\"text\" name=\"nom\" value=\"" + escapar(nom) + "\" size=\"32\" style=\"margin-left: 5.4em\" onclick=\"activarFormulari(this.form)\"></label>" +
	    		"</td>" +
	    		"<td>" +
	    		"<label>Organització / Empresa: <input type=\"text\" name=\"organitzacio\" value=\"" + escapar(organitzacio) + "\" size=\"32\" onclick=\"activarFormulari(this.form)\"></label>" +
	    		"</td>" +
	    		"</tr>" +
	    		"<tr>" +
	    		"<td>" +
	    		"<label>Cognoms (*): <input type=\"text\" name=\"cognoms\" value=\"" + escapar(cognoms) + "\" size=\"32\" style=\"margin-left: 2.9em\" onclick=\"activarFormulari(this.form)\"></label>" +
	    		"</td>" +
	    		"<td>" +
	    		"<label>Departament / Unitat: <input type=\"text\" name=\"departament\" value=\"" + escapar(departament) + "\" size=\"32\" style=\"margin-left: 1.4em\" onclick=\"activarFormulari(this.form)\"></label>" +
	    		"</td>" +
	    		"</tr>" +
	    		"<tr>" +
	    		"<td>" +
	    		"<label>Adreça correu (*): <input type=\"text\" name=\"adreca\" value=\"" + escapar(adreca) + "\" size=\"32\" onclick=\"activarFormulari(this.form)\"></label>" +
	    		"</td>" +
	    		"<td>" +
	    		"<label>Ciutat: <input type=\"text\" name=\"ciutat\" value=\"" + escapar(ciutat) + "\" size=\"32\" style=\"margin-left: 9.7em\" onclick=\"activarFormulari(this.form)\"></label>" +
	    		"</td>" +
	    		"</tr>" +
	    		"<tr>" +
	    		"<td>" +
	    		"<label>Nom usuari (*): <input type=\"text\" name=\"usuari\" value=\"" + escapar(usuari) + "\" size=\"32\" style=\"margin-left: 1.5em\" onclick=\"activarFormulari(this.form)\"></label>" +
	    		"</td>" +
	    		"<td>" +
	    		"<label>Estat / Provincia: <input type=\"text\" name=\"provincia\" value=\"" + escapar(provincia) + "\" size=\"32\" style=\"margin-left: 3.9em\" onclick=\"activarFormulari(this.form)\"></label>" +
	    		"</td>" +
	    		"</tr>" +
	    		"<tr>" +
	    		"<td>" +
	    		"<label>Contrasenya (*): <input type=\"password\" name=\"contrasenya\" value=\"\" size=\"16\" style=\"margin-left: 1em\" onclick=\"activarFormulari(this.form)\"></label>" +
	    		"</td>" +
	    		"<td>" +
	    		"<label>Pais (*): <input type=\"text\" name=\"pais\" value=\"" + escapar(pais) + "\" size=\"2\" maxlength=\"2\" style=\"margin-left: 9.1em\" onclick=\"activarFormulari(this.form)\"></label> Codi de dues lletres (ES, UK, US, ...)" +
	    		"</td>" +
	    		"</tr>" +
	    		"</table>" +
	    		"<br>" +
	    		"</fieldset>" +
	    		"<font color=\"red\"><b>" + missatgeError + "</b></font><br><br>" +
	    		"<input type=\"reset\" name=esborrarformulari value=\"Esborrar Formulari\" style=\"width: 200px; height: 35px; font-size: 18px\">" +
	    		"<input type=\"submit\" name=enviarformulari value=\"Enviar Formulari\" style=\"margin-left: 4em; width: 200px; height: 35px; font-weight: bold; font-size: 18px\">";
    	}
	    // The closing tags are shared by the disabled and enabled versions of the form.
	    planaFormulari +=
	    		"</form>" +
	    		"<br><br>" +
	    		"<p style=\"position: fixed; bottom: 0px; right: 0px\" align=\"right\">@ Joan Serra Puig (2011) </p>" +
	    		"</body>" +
	    		"</html>";
     
    	// The page always ends with an empty password field, because the password typed by the
    	// user is never echoed back.
    	return planaFormulari;
    }

}

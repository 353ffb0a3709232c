/*
 * Serves the certificate authority's administration form on GET and, on POST, runs the operation
 * chosen in that form and answers with one of three HTML pages. Both handlers first require an
 * existing session holding the "autenticat" attribute and otherwise redirect to index.html. They
 * fetch the AutoritatCertificacio kept in the servlet context under "CA" and call it to do the
 * real work. doPost resets the per-request fields, dispatches on the "operacio" parameter, and
 * stores the results and any error text in instance fields, which planaAdministracio,
 * planaCertificats or planaAdministradors then read to build the page, so those fields must be set
 * before the page builder runs. Because one servlet instance and its fields serve every request,
 * both handlers are synchronized and run one request at a time.
 */
package uoc.tfc.ca;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(description = "Operacions d'administració de la CA", urlPatterns = "/administracio")
public class ServletAdministracio extends HttpServlet {

	/**
	 * HttpServlet is Serializable, so a fixed version id is declared.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Value of the "operacio" parameter for the current POST; null when the form was sent with no
	 * operation radio checked, since browsers omit unchecked radios.
	 */
	private String operacio;
	/**
	 * Sub-option of the "gestiocert" operation, expected to be "revocacio" or "reactivacio"; any
	 * other value, or null, runs no certificate action.
	 */
	private String certificat;
	/**
	 * Revocation reason code from the "raons" radios; the form offers 0 to 5, 9 and 10, with 0
	 * checked by default.
	 */
	private int raons;
	/**
	 * Sub-option of "gestioadm" ("consulta", "alta" or "baixa"); after dispatch it also decides
	 * whether the administrator list page is returned.
	 */
	private String administrador;
	/**
	 * User name read for adding or removing an administrator.
	 */
	private String usuari;
	/**
	 * Password read together with usuari for adding or removing an administrator.
	 */
	private String contrasenya;
	/**
	 * Certificate serial number parsed from the form; for a new administrator it stays null when
	 * the serial field was left empty.
	 */
	private BigInteger serie;
	/**
	 * True only when the new administrator's "altasuperusuari" radio was "si".
	 */
	private boolean superUsuari;

	/**
	 * Scene flags read by planaAdministracio: esSuper enables the superadministrator-only options
	 * and esAturada (CA stopped) switches between the start-up option and the certificate
	 * operations. Both are refreshed just before that page is built.
	 */
	private boolean esSuper;
	private boolean esAturada;
	/**
	 * Error text shown in red on whichever page is returned; cleared at the start of every GET and
	 * POST so a message does not carry over to the next request.
	 */
	private String missatgeError;
	/**
	 * Form action and "back" link target, passed through encodeURL so the session id can be added
	 * to the URL when the client does not keep cookies.
	 */
	private String enllacAdministracio;

	/**
	 * Result of the last certificate search, read by planaCertificats; assigned only by the
	 * "consulta" operation.
	 */
	private List<Certificat> llistatCertificats;
	/**
	 * Result of the last administrator listing, read by planaAdministradors; assigned only by the
	 * "gestioadm"/"consulta" operation.
	 */
	private List<Administrador> llistatAdministradors;

	/** Operacions d'administració de la CA */
	public ServletAdministracio() {
		// Nothing is set up here; every field is filled while handling a request.
		super();
	}

	/**
	 * Llegeix l'escenari a establir segons si l'administrador és o no superusuari
	 * o si la CA està operativa o no.
	 */
	protected synchronized void doGet(HttpServletRequest peticio, HttpServletResponse resposta)
			throws ServletException, IOException {
		// Clears any message left by an earlier POST so a fresh load of the page shows no error.
		missatgeError = "";
		// Obtenim l'atribut CA en executar-se l'inici de l'aplicació.
		ServletContext context = getServletContext();
		// The CA object is stored in the context when the application starts; the same instance is
		// shared by all sessions.
		AutoritatCertificacio ca = (AutoritatCertificacio) context.getAttribute("CA");
		// Si no hi ha sessió d'administrador activa retornem a la pàgina d'inici.
		if (peticio.getSession(false) == null || peticio.getSession(false).getAttribute("autenticat") == null) {
			// getSession(false) checks for a session without creating one; a missing session or
			// missing "autenticat" attribute sends the browser to the start page and writes
			// nothing else.
			resposta.sendRedirect(peticio.getContextPath() + "/index.html");
		} else {
			// The content type is set before the writer is taken and the page is written.
			resposta.setContentType("text/html");
			PrintWriter sortida = resposta.getWriter();
			// Contrueix l'escena amb els permisos d'administració i estat de la CA.
			esSuper = ca.getAdministrador().esSuperAdministrador();
			// esSuper comes from the CA's current administrator and esAturada from the CA state;
			// planaAdministracio uses both to decide which radios are enabled.
			esAturada = ca.esAturada();
			// Per redirigir la petició al mateix servlet
			enllacAdministracio = resposta.encodeURL(peticio.getContextPath()
					+ "/administracio");
			// The page is built from the fields assigned just above, so this call must stay after
			// them.
			sortida.println(planaAdministracio());
		}
	}

	/**
	 * Invoca a les operacions d'administració de la CA segons les opcions
	 * seleccionades a la plana d'administració.
	 */
	protected synchronized void doPost(HttpServletRequest peticio, HttpServletResponse resposta)
			throws ServletException, IOException {
		String urlServletCrl = peticio.getScheme() + "://" + peticio.getServerName()
				+ ":" + peticio.getServerPort() + peticio.getContextPath()
				+ "/llistatcrl";
		// Resets the per-request fields so values from a previous POST cannot reach the operations
		// or the page built for this one.
		certificat = null;
		administrador = null;
		usuari = null;
		contrasenya = null;
		serie = null;
		superUsuari = false;
		// Clears the previous message; every branch below may set a new one.
		missatgeError = "";
		// Si no hi ha sessió d'administrador activa retornem a la pàgina d'inici.
		if (peticio.getSession(false) == null || peticio.getSession(false).getAttribute("autenticat") == null) {
			// Same session check as in doGet; nothing is executed for an unauthenticated request.
			resposta.sendRedirect(peticio.getContextPath() + "/index.html");
		} else {
			// Obtenim l'atribut CA cridat en executar-se l'inici de l'aplicació.
			ServletContext context = getServletContext();
			// The CA instance shared by every request, read from the servlet context.
			AutoritatCertificacio ca = (AutoritatCertificacio) context.getAttribute("CA");
			// Llegeix l'operació seleccionada.
			operacio = peticio.getParameter("operacio");
			// Verifica la selecció i executa la operació seleccionada.
			// Si no s'ha seleccionat cap operació mostra missatge d'error.
			if (operacio == null) {
				// No operation chosen; the admin page is shown again with this message.
				missatgeError = "Tens que seleccionar una operació d'administració";
			} 
			// Només el superadministrador pot inicialitzar la CA i gestionar administradors.
			else if (!ca.getAdministrador().esSuperAdministrador()
					&& (operacio.equals("inicialitzacio") || operacio.equals("gestioadm"))) {
				// Initialization and administrator management are refused here for
				// non-superadministrators, on the server side, in addition to the page showing
				// those options disabled.
				missatgeError = "Aquesta operació només la pot fer un superadministrador.";
			}
			// Si s'ha escollit inicialitzacio.
			else if (operacio.equals("inicialitzacio")) {
				// After initialization the admin page is rebuilt below with the CA state read
				// afresh, so the enabled options follow the new state.
				ca.inicialitzacio();
			} 
			// Si s'ha escollit posta en marxa.
			else if (operacio.equals("postamarxa")) {
				// Starts the CA and hands it the CRL servlet URL; the two null arguments are
				// passed as they stand.
				ca.postaMarxa(null, null, urlServletCrl);
			} 
			// Si s'ha escollit consultar certificats.
			else if (operacio.equals("consulta")) {
				// Llegeix els camps de cerca de la consulta; si no es poden
				// interpretar no s'apliquen com a condició.
				BigInteger cercaSerie;
				// A missing or non-numeric serial makes the BigInteger constructor throw, which is
				// caught so the serial is not used as a search condition; for example "12a" gives
				// null while "120" gives 120.
				try { cercaSerie = new BigInteger(peticio.getParameter("cercaserie")); } 
				catch (Exception e) { cercaSerie = null; }
				Date cercaNoAbans;
				// Dates are parsed with the default-locale date format of the server, so the user
				// must type them in that format; text that does not parse, or a missing field,
				// leaves the bound null and unused.
				try { cercaNoAbans = DateFormat.getDateInstance().parse(peticio.getParameter("cercaabans")); } 
				catch (Exception e) { cercaNoAbans = null; }
				Date cercaNoDespres;
				try { cercaNoDespres = DateFormat.getDateInstance().parse(peticio.getParameter("cercadespres")); } 
				catch (Exception e) { cercaNoDespres = null; }
				// Owner name and mail address are passed unchanged, possibly empty or null; the CA
				// decides how they filter.
				String cercaPropietari = peticio.getParameter("cercapropietari");
				String cercaAdreca = peticio.getParameter("cercaadreca");
				boolean cercaRevocat;
				// A checked checkbox with no value attribute is sent as "on"; an unchecked one is
				// not sent at all, so the flag falls back to false.
				if (peticio.getParameter("cercarevocat") != null) {
					cercaRevocat = peticio.getParameter("cercarevocat").equalsIgnoreCase("on");
				} else { cercaRevocat = false; }
				boolean pendentRevocacio;
				if (peticio.getParameter("cercarevocacio") != null) {
					pendentRevocacio = peticio.getParameter("cercarevocacio").equalsIgnoreCase("on");
				} else { pendentRevocacio = false; }
				boolean pendentReactivacio;
				if (peticio.getParameter("cercareactivacio") != null) {
					pendentReactivacio = peticio.getParameter("cercareactivacio").equalsIgnoreCase("on");
				} else { pendentReactivacio = false; }
				// Cerca certificats a la BD.
				llistatCertificats = ca.llistatCertificats(cercaSerie, cercaNoAbans, cercaNoDespres, cercaRevocat, pendentRevocacio, pendentReactivacio, cercaPropietari, cercaAdreca);
				// With no matches the message is set here and planaCertificats shows it in place
				// of the table.
				if (llistatCertificats.isEmpty()) {
					missatgeError = "No hi han certificats que compleixin les condicions a la base de dades";
				}
			} 
			// Si s'ha escollit operació de gestió de certificats.
			else if (operacio.equals("gestiocert")) {
				// Which certificate action was picked under "gestiocert".
				certificat = peticio.getParameter("certificat");
				// Operacio de revocacio
				if ("revocacio".equals(certificat)) {
					// A non-numeric serial throws NumberFormatException, which is turned into the
					// error message below instead of a failed request.
					try {
						// Intenta llegir un nombre de serie enter.
						serie = new BigInteger(peticio.getParameter("revocacioserie"));
						// Reason code from the radio group; the checked default is 0.
						raons = Integer.parseInt(peticio.getParameter("raons"));
						// Intenta revocar el certificat.
						if (!ca.revocacioCertificat(serie, raons, new Date())) {
							missatgeError = "No existeix un certificat amb aquest nombre de serie o no es pot revocar.";
						}
					} catch (NumberFormatException e) {
						// Mostra error.
						missatgeError = "El valor introduït com a nombre de serie no es un nombre sencer.";
					}
				} 
				// Operacio de reactivacio
				else if ("reactivacio".equals(certificat)) {
					// Same serial parsing as for revocation, read from the reactivation field.
					try {
						// Intenta llegir un nombre de serie enter.
						serie = new BigInteger(peticio.getParameter("reactivacioserie"));
						// Intenta reactivar el certificat.
						if (!ca.reactivacioCertificat(serie)) {
							// A false result from the CA means no such certificate or it cannot be
							// reactivated.
							missatgeError = "No existeix un certificat amb aquest nombre de serie o no es pot reactivar.";
						}
					} catch (NumberFormatException e) {
						// Mostra error.
						missatgeError = "El valor introduït com a nombre de serie no es un nombre sencer.";
					}
				}
			}
			// Si s'ha escollit publicació de la CRL. 
			else if (operacio.equals("crl")) {
				// Publica la CRL generada per la CA.
				ca.publicarCrl(urlServletCrl);
			}
			// Si s'ha escollit gestió d'administradors.
			else if (operacio.equals("gestioadm")) {
				// Which administrator action was picked under "gestioadm".
				administrador = peticio.getParameter("administrador");
				// Operació d'alta d'un nou administrador.
				if ("alta".equals(administrador)) {
					// Fields of the "alta" table of the form.
					usuari = peticio.getParameter("altausuari");
					contrasenya = peticio.getParameter("altacontrasenya");
					if("".equals(usuari) || "".equals(contrasenya)) {
						// Both fields are required; an empty string for either stops the operation
						// before the CA is called.
						missatgeError = "Els camps Nom d'usuari i Contrasenya son obligatoris per donar d'alta un administrador";
					} else {
						try {
							// An empty serial field means the new administrator is not linked to
							// any certificate.
							if (peticio.getParameter("altaserie").equals("")) {
								serie = null;
							} else {
								serie = new BigInteger(peticio.getParameter("altaserie"));
							}
							// Only the value "si" makes a superadministrator; the form checks "no"
							// by default.
							superUsuari = peticio.getParameter("altasuperusuari").equals("si");
							// Intenta donar d'alta un usuari administrador.
							int error = ca.afegirAdministrador(usuari, contrasenya, superUsuari, serie);
							// Return codes of afegirAdministrador: 1 means the user already exists
							// and 2 means the serial matches no certificate; any other code sets
							// no message.
							if(error == 1) {
								// Mostra missatge d'error.
								missatgeError = "Aquest usuari administrador ja existeix.";
							} else if (error == 2) {
								// Mostra missatge d'error.
								missatgeError = "El nombre de serie del certificat no existeix.";
							}
						} catch (NumberFormatException e) {
							// Mostra error.
							missatgeError = "El valor introduït com a nombre de serie no es un nombre sencer.";
						}
					}
				} 
				// Operació d'esborrat d'un administrador existent.
				else if ("baixa".equals(administrador)) {
					// Fields of the "baixa" table of the form.
					usuari = peticio.getParameter("baixausuari");
					contrasenya = peticio.getParameter("baixacontrasenya");
					if("".equals(usuari) || "".equals(contrasenya)) {
						// Both fields are required to remove an administrator.
						missatgeError = "Els camps Nom d'usuari i Contrasenya son obligatoris per donar de baixa un administrador";
					} else {
						// The CA checks the password before removing the user.
						int error = ca.esborrarAdministrador(usuari, contrasenya);
						if (error == 1) {
							// Code 1 is returned for the administrator whose session is active,
							// which cannot be removed.
							missatgeError = "Aquest usuari administrador esta actiu, no es pot esborrar.";
						} else if (error == 2) {
							// Code 2: no such user in the database.
							missatgeError = "Aquest usuari administrador no existeix a la base de dades.";
						} else if (error == 3) {
							// Code 3: the password does not match; any other code is taken as
							// success and sets no message.
							missatgeError = "La contrasenya es incorrecta.";
						}
					}
					
				} 
				// Operacio de consulta de la llista d'administradors.
				else if ("consulta".equals(administrador)) {
					// Ompli la llista amb tots els administradors existents.
					llistatAdministradors = ca.llistatAdministrador();
					// With no administrators the message is set here and shown by
					// planaAdministradors instead of the table.
					if (llistatAdministradors.isEmpty()) {
						missatgeError = "No hi han administradors a la base de dades";
					}					
				} 
			} 
			// Si s'ha sortit de la sessió d'administració s'invalida la sessió.
			else if (operacio.equals("sortir")) {
				// getSession() returns the session already checked above; invalidating it removes
				// "autenticat", so later requests are sent back to the start page.
				peticio.getSession().invalidate();
			}
			// En sortir retorna a la pàgina d'inici.
			if ("sortir".equals(operacio)) {
				// Retorna a la pàgina d'inici.
				resposta.sendRedirect(peticio.getContextPath() + "/index.html");
			} else if ("consulta".equals(operacio)) {
				// A certificate search always answers with the certificate list page, even when it
				// is empty.
				resposta.setContentType("text/html");
				PrintWriter sortida = resposta.getWriter();
				// Per redirigir la petició al mateix servlet
				enllacAdministracio = resposta.encodeURL(peticio.getContextPath()
						+ "/administracio");
				// The page reads llistatCertificats assigned by the search above.
				sortida.println(planaCertificats());
			} else if ("gestioadm".equals(operacio)
					&& "consulta".equals(administrador)) {
				// The administrator listing answers with its own page; every other administrator
				// action falls to the admin page below.
				resposta.setContentType("text/html");
				PrintWriter sortida = resposta.getWriter();
				// Per redirigir la petició al mateix servlet
				enllacAdministracio = resposta.encodeURL(peticio.getContextPath()
						+ "/administracio");
				// The page reads llistatAdministradors assigned just above.
				sortida.println(planaAdministradors());
			} else {
				// Recarrega la plana d'administració.
				resposta.setContentType("text/html");
				// Every other case, including errors and a missing operation, redraws the admin
				// page with missatgeError.
				PrintWriter sortida = resposta.getWriter();
				// Contrueix l'escena amb els permisos d'administració i estat de la CA.
				esSuper = ca.getAdministrador().esSuperAdministrador();
				// The CA state is read after the operation ran, so start-up or initialization
				// changes the options shown at once.
				esAturada = ca.esAturada();
				// Per redirigir la petició al mateix servlet
				enllacAdministracio = resposta.encodeURL(peticio.getContextPath()
						+ "/administracio");
				// Built from the flags assigned just above.
				sortida.println(planaAdministracio());
			}
		}
	}

	/**
	 * Construeix el codi de la plana d'administració a partir de l'escenari
	 * d'administració.
	 * @return La plana d'administració que s'enviarà al client.
	 */
	private String planaAdministracio() {
		// Builds the page by string concatenation. The script functions select radios by index in
		// document order, so every branch below emits all seven "operacio" radios, enabled or
		// disabled, in a fixed order: 0 inicialitzacio, 1 postamarxa, 2 consulta, 3 gestiocert, 4
		// crl, 5 gestioadm, 6 sortir. The "certificat" radios are 0 revocacio and 1 reactivacio,
		// and the "administrador" radios are 0 consulta, 1 alta and 2 baixa. For example
		// activarBaixa checks operacio[5] and administrador[2]. Adding or reordering a radio
		// shifts these indices.
		String plana;
		// CONSTRUEIX LA PLANA D'ADMINISTRACIÓ.
		plana = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
				+ "\"http://www.w3.org/TR/html4/loose.dtd\">"
				+ "<html>"
				+ "<head>"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
				+ "<title>Administració de la CA</title>"
				+ "<script>"
				+ "function activarConsulta(form) {form.operacio[2].checked = true;}"
				+ "function activarCert(form) {form.operacio[3].checked = true;}"
				+ "function activarRevocacio(form) {form.operacio[3].checked = true;"
				+ "form.certificat[0].checked = true;}"
				+ "function activarReactivacio(form) {form.operacio[3].checked = true;"
				+ "form.certificat[1].checked = true;}"
				+ "function activarAdm(form) {form.operacio[5].checked = true;}"
				+ "function activarAlta(form) {form.operacio[5].checked = true;"
				+ "form.administrador[1].checked = true;}"
				+ "function activarBaixa(form) {form.operacio[5].checked = true;"
				+ "form.administrador[2].checked = true;}"
				+ "</script>"
				+ "</head>"
				+ "<body>"
				+ "<br><h1 align=\"center\">AUTORITAT DE CERTIFICACIÓ UOC-CA</h1><br>"
				+ "<form action=\"" + enllacAdministracio + "\" method=\"post\">"
				+ "<fieldset>"
				+ "<legend>ADMINISTRACIÓ DE LA CA</legend>";
		// Initialization is offered only to a superadministrator; otherwise the radio is greyed
		// and disabled, and disabled inputs are not sent with the form.
		if (esSuper) {
			plana += "<label><input type=\"radio\" name=\"operacio\" value=\"inicialitzacio\">"
					+ "<b>Inicialització de la CA:</b></label> Esborrat de claus, certificat "
					+ "i magatzem de claus de la CA, base de dades de certificats i administradors, i CRL.<br><br>";
		} else {
			plana += "<font color=\"gray\">"
					+ "<label><input type=\"radio\" name=\"operacio\" value=\"inicialitzacio\" disabled>"
					+ "<b>Inicialització de la CA:</b></label> Esborrat de claus, certificat i magatzem "
					+ "de claus de la CA, base de dades de certificats i administradors, i CRL.<br><br>"
					+ "</font>";
		}
		// Start-up is offered, and preselected, only while the CA is stopped.
		if (esAturada) {
			plana += "<label><input type=\"radio\" name=\"operacio\" value=\"postamarxa\" checked>"
					+ "<b>Posta en marxa de la CA:</b></label> Creació de les claus privada i pública, "
					+ "del certificat i del magatzem de claus de la CA.<br><br>";
		} else {
			plana += "<font color=\"gray\">"
					+ "<label><input type=\"radio\" name=\"operacio\" value=\"postamarxa\" disabled>"
					+ "<b>Posta en marxa de la CA:</b></label> Creació de les claus privada i pública, "
					+ "del certificat i del magatzem de claus de la CA.<br><br>"
					+ "</font>";
		}
		// While the CA is running the search is preselected, and clicking any search, revocation,
		// reactivation or reason field checks the matching operation radio through the script
		// functions, so filling a field picks its operation.
		if (!esAturada) {
			plana += "<label><input type=\"radio\" name=\"operacio\" value=\"consulta\" checked>"
					+ "<b>Consulta certificats:</b></label> Cerca de certificats per veure el seu estat. "
					+ "Permet fer operacions de renovació, revocació o reactivació de certificats."
					+ "<table style=\"margin-left: 3em\">"
					+ "<tr>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Nombre de serie: <input type=\"text\" name=\"cercaserie\" value=\"\" style=\"margin-left: 1.8em\" "
					+ "onclick=\"activarConsulta(this.form)\"></label>"
					+ "</td>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Nom del propietari: <input type=\"text\" name=\"cercapropietari\" value=\"\" "
					+ "onclick=\"activarConsulta(this.form)\"></label>"
					+ "</td>"
					+ "</tr>"
					+ "<tr>"
					+ "<td>"
					+ "<label>No valid abans de: <input type=\"text\" name=\"cercaabans\" value=\"\" style=\"margin-left: 1.2em\" "
					+ "onclick=\"activarConsulta(this.form)\"></label>"
					+ "</td>"
					+ "<td>"
					+ "<label>Adreça de correu: <input type=\"text\" name=\"cercaadreca\" value=\"\" style=\"margin-left: 0.9em\" "
					+ "onclick=\"activarConsulta(this.form)\"></label>"
					+ "</td>"
					+ "</tr>"
					+ "<tr>"
					+ "<td>"
					+ "<label>No valid després de: <input type=\"text\" name=\"cercadespres\" value=\"\" "
					+ "onclick=\"activarConsulta(this.form)\"></label>"
					+ "</td>"
					+ "<td>"
					+ "Revocat?: <label><input type=\"checkbox\" name=\"cercarevocat\" style=\"margin-left: 2em\" "
					+ "onclick=\"activarConsulta(this.form)\"></label>"
					+ "</td>"
					+ "</tr>"
					+ "<tr>"
					+ "<td>"
					+ "Pendent de: "
					+ "<label><input type=\"checkbox\" name=\"cercarevocacio\" style=\"margin-left: 2em\" "
					+ "onclick=\"activarConsulta(this.form)\">Revocació</label>"
					+ "<label><input type=\"checkbox\" name=\"cercareactivacio\" style=\"margin-left: 2em\" "
					+ "onclick=\"activarConsulta(this.form)\">Reactivació</label>"
					+ "</td>"
					+ "</tr>"
					+ "</table>"
					+ "<br>"
					+ "<label><input type=\"radio\" name=\"operacio\" value=\"gestiocert\"><b>Gestió certificats:</b></label> "
					+ "Renovació, revocació o reactivació de certificats.<br>"
					+ "<label><input type=\"radio\" name=\"certificat\" value=\"revocacio\" style=\"margin-left: 3em\" "
					+ "onclick=\"activarCert(this.form)\"><b>Revocació.</b> "
					+ "Introduir el nombre de serie del certificat y la rao per la revocació.</label>"
					+ "<table style=\"margin-left: 4em\">"
					+ "<tr>"
					+ "<td>"
					+ "<label>Nombre de sèrie del certificat: <input type=\"text\" name=\"revocacioserie\" value=\"\" "
					+ "onclick=\"activarRevocacio(this.form)\"></label>"
					+ "</td>"
					+ "<tr>"
					+ "</tr>"
					+ "<td>"
					+ "Raons:"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"0\" style=\"margin-left: 1em\" "
					+ "onclick=\"activarRevocacio(this.form)\" checked>0: Sense especificar</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"1\" style=\"margin-left: 1em\" "
					+ "onclick=\"activarRevocacio(this.form)\">1: Clau compromesa</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"2\" style=\"margin-left: 1em\" "
					+ "onclick=\"activarRevocacio(this.form)\">2: CA compromesa</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"3\" style=\"margin-left: 1em\" "
					+ "onclick=\"activarRevocacio(this.form)\">3: Canvi en l'afiliació</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"4\" style=\"margin-left: 1em\" "
					+ "onclick=\"activarRevocacio(this.form)\">4: Certificat substituït</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"5\" style=\"margin-left: 1em\" "
					+ "onclick=\"activarRevocacio(this.form)\">5: Cessament de l'activitat</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"9\" style=\"margin-left: 1em\" "
					+ "onclick=\"activarRevocacio(this.form)\">9: Perdua del privilegis</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"10\" style=\"margin-left: 1em\" "
					+ "onclick=\"activarRevocacio(this.form)\">10: AA compromesa</label>"
					+ "</td>"
					+ "</tr>"
					+ "</table>"
					+ "<label><input type=\"radio\" name=\"certificat\" value=\"reactivacio\" style=\"margin-left: 3em\" "
					+ "onclick=\"activarCert(this.form)\"><b>Reactivació.</b> "
					+ "Introduir el nombre de serie del certificat que es vol reactivar.</label>"
					+ "<table style=\"margin-left: 4em\">"
					+ "<tr>"
					+ "<td>"
					+ "<label>Nombre de sèrie del certificat: <input type=\"text\" name=\"reactivacioserie\" value=\"\" "
					+ "onclick=\"activarReactivacio(this.form)\"></label>"
					+ "</td>"
					+ "</tr>"
					+ "</table>"
					+ "<br>"
					+ "<label><input type=\"radio\" name=\"operacio\" value=\"crl\">"
					+ "<b>Publicació CRL:</b></label> Actualitzar a la web la CRL de la CA.<br><br>";
		} else {
			// While the CA is stopped all certificate operations and the CRL publication are shown
			// greyed and disabled.
			plana += "<font color=\"gray\">"
					+ "<label><input type=\"radio\" name=\"operacio\" value=\"consulta\" disabled>"
					+ "<b>Consulta certificats:</b></label> Cerca de certificats per veure el seu estat. "
					+ "Permet fer operacions de renovació, revocació o reactivació de certificats."
					+ "<table style=\"margin-left: 3em\">"
					+ "<tr>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Nombre de serie: <input type=\"text\" name=\"cercaserie\" value=\"\" style=\"margin-left: 1.8em\" "
					+ "disabled></label>"
					+ "</td>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Nom del propietari: <input type=\"text\" name=\"cercapropietari\" value=\"\" "
					+ "disabled></label>"
					+ "</td>"
					+ "</tr>"
					+ "<tr>"
					+ "<td>"
					+ "<label>No valid abans de: <input type=\"text\" name=\"cercaabans\" value=\"\" style=\"margin-left: 1.2em\" "
					+ "disabled></label>"
					+ "</td>"
					+ "<td>"
					+ "<label>Adreça de correu: <input type=\"text\" name=\"cercaadreca\" value=\"\" style=\"margin-left: 0.9em\" "
					+ "disabled></label>"
					+ "</td>"
					+ "</tr>"
					+ "<tr>"
					+ "<td>"
					+ "<label>No valid després de: <input type=\"text\" name=\"cercadespres\" value=\"\" "
					+ "disabled></label>"
					+ "</td>"
					+ "<td>"
					+ "Revocat?: <label><input type=\"checkbox\" name=\"cercarevocat\" style=\"margin-left: 2em\" "
					+ "onclick=\"activarConsulta(this.form)\" disabled></label>"
					+ "</td>"
					+ "</tr>"
					+ "<tr>"
					+ "<td>"
					+ "Pendent de: "
					+ "<label><input type=\"checkbox\" name=\"cercarevocacio\" style=\"margin-left: 2em\" "
					+ "disabled>Revocació</label>"
					+ "<label><input type=\"checkbox\" name=\"cercareactivacio\" style=\"margin-left: 2em\" "
					+ "disabled>Reactivació</label>"
					+ "</td>"
					+ "</tr>"
					+ "</table>"
					+ "<br>"
					+ "<label><input type=\"radio\" name=\"operacio\" value=\"gestiocert\" "
					+ "disabled><b>Gestió certificats:</b></label> "
					+ "Renovació, revocació o reactivació de certificats.<br>"
					+ "<label><input type=\"radio\" name=\"certificat\" value=\"revocacio\" style=\"margin-left: 3em\" "
					+ "disabled><b>Revocació.</b> "
					+ "Introduir el nombre de serie del certificat y la rao per la revocació.</label>"
					+ "<table style=\"margin-left: 4em\">"
					+ "<tr>"
					+ "<td>"
					+ "<label>Nombre de sèrie del certificat: <input type=\"text\" name=\"revocacioserie\" value=\"\" "
					+ "disabled></label>"
					+ "</td>"
					+ "<tr>"
					+ "</tr>"
					+ "<td>"
					+ "Raons:"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"0\" "
					+ "disabled>0: Sense especificar</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"1\" "
					+ "disabled>1: Clau compromesa</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"2\" "
					+ "disabled>2: CA compromesa</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"3\" "
					+ "disabled>3: Canvi en l'afiliació</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"4\" "
					+ "disabled>4: Certificat substituït</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"5\" "
					+ "disabled>5: Cessament de l'activitat</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"9\" "
					+ "disabled>9: Perdua del privilegis</label>"
					+ "<label><input type=\"radio\" name=\"raons\" value=\"10\" "
					+ "disabled>10: AA compromesa</label>"
					+ "</td>"
					+ "</tr>"
					+ "</table>"
					+ "<label><input type=\"radio\" name=\"certificat\" value=\"reactivacio\" style=\"margin-left: 3em\" "
					+ "disabled><b>Reactivació.</b> "
					+ "Introduir el nombre de serie del certificat que es vol reactivar.</label>"
					+ "<table style=\"margin-left: 4em\">"
					+ "<tr>"
					+ "<td>"
					+ "<label>Nombre de sèrie del certificat: <input type=\"text\" name=\"reactivacioserie\" value=\"\" "
					+ "disabled></label>"
					+ "</td>"
					+ "</tr>"
					+ "</table>"
					+ "<br>"
					+ "<label><input type=\"radio\" name=\"operacio\" value=\"crl\" disabled>"
					+ "<b>Publicació CRL:</b></label> Actualitzar a la web la CRL de la CA.<br><br>"
					+ "</font>";
		}		
		// Administrator management requires a superadministrator and a running CA, the same
		// condition used for its greyed alternative.
		if (esSuper && !esAturada) {
			plana += "<label><input type=\"radio\" name=\"operacio\" value=\"gestioadm\"><b>Gestió administradors:</b></label> "
					+ "Donar d'alta o baixa usuaris administradors.<br>"
					+ "<label><input type=\"radio\" name=\"administrador\" value=\"consulta\" style=\"margin-left: 3em\" "
					+ "onclick=\"activarAdm(this.form)\"><b>Consulta.</b> Llistat d'administradors.</label><br>"
					+ "<label><input type=\"radio\" name=\"administrador\" value=\"alta\" style=\"margin-left: 3em\" "
					+ "onclick=\"activarAdm(this.form)\"><b>Alta.</b> Introduir les dades del nou usuari administrador. (*) Camps obligatoris.</label>"
					+ "<table style=\"margin-left: 4em\">"
					+ "<tr>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Nom d'usuari (*): <input type=\"text\" name=\"altausuari\" value=\"\" "
					+ "onclick=\"activarAlta(this.form)\"></label>"
					+ "</td>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Contrasenya (*): <input type=\"text\" name=\"altacontrasenya\" value=\"\" "
					+ "onclick=\"activarAlta(this.form)\"></label>"
					+ "</td>"
					+ "</tr>"
					+ "<tr>"
					+ "<td>"
					+ "<label>Nombre de sèrie del certificat: <input type=\"text\" name=\"altaserie\" value=\"\" "
					+ "onclick=\"activarAlta(this.form)\"></label>"
					+ "</td>"
					+ "<td>"
					+ "Es superusuari?: <label><input type=\"radio\" name=\"altasuperusuari\" value=\"si\" "
					+ "style=\"margin-left: 5.6em\" onclick=\"activarAlta(this.form)\">Si</label>"
					+ "<label><input type=\"radio\" name=\"altasuperusuari\" value=\"no\" "
					+ "style=\"margin-left: 2em\" onclick=\"activarAlta(this.form)\" checked>No</label>"
					+ "</td>"
					+ "</tr>"
					+ "</table>"
					+ "<label><input type=\"radio\" name=\"administrador\" value=\"baixa\" style=\"margin-left: 3em\" "
					+ "onclick=\"activarAdm(this.form)\"><b>Baixa.</b> Introduir el nom i contrasenya de l'usuari que es vol donar de baixa. (*) Camps obligatoris.</label>"
					+ "<table style=\"margin-left: 4em\">"
					+ "<tr>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Nom d'usuari (*): <input type=\"text\" name=\"baixausuari\" value=\"\" "
					+ "onclick=\"activarBaixa(this.form)\"></label>"
					+ "</td>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Contrasenya (*): <input type=\"text\" name=\"baixacontrasenya\" value=\"\" "
					+ "onclick=\"activarBaixa(this.form)\"></label>"
					+ "</td>"
					+ "</tr>"
					+ "</table>";
		} else {
			// Greyed, disabled copy of the administrator section, kept so the radio indices used
			// by the script stay the same.
			plana += "<font color=\"gray\">"
					+ "<label><input type=\"radio\" name=\"operacio\" value=\"gestioadm\" disabled><b>Gestió administradors:</b></label> "
					+ "Donar d'alta o baixa usuaris administradors.<br>"
					+ "<label><input type=\"radio\" name=\"administrador\" value=\"consulta\" style=\"margin-left: 3em\" "
					+ "disabled><b>Consulta.</b> Llistat d'administradors.</label><br>"
					+ "<label><input type=\"radio\" name=\"administrador\" value=\"alta\" style=\"margin-left: 3em\" "
					+ "disabled><b>Alta.</b> Introduir les dades del nou usuari administrador. (*) Camps obligatoris.</label>"
					+ "<table style=\"margin-left: 4em\">"
					+ "<tr>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Nom de l'usuari (*): <input type=\"text\" name=\"altausuari\" value=\"\" "
					+ "disabled></label>"
					+ "</td>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Contrasenya (*): <input type=\"text\" name=\"altacontrasenya\" value=\"\" "
					+ "disabled></label>"
					+ "</td>"
					+ "</tr>"
					+ "<tr>"
					+ "<td>"
					+ "<label>Nombre de sèrie del certificat: <input type=\"text\" name=\"altaserie\" value=\"\" "
					+ "disabled></label>"
					+ "</td>"
					+ "<td>"
					+ "Es superusuari?: <label><input type=\"radio\" name=\"altasuperusuari\" value=\"si\" "
					+ "style=\"margin-left: 5.6em\" disabled>Si</label>"
					+ "<label><input type=\"radio\" name=\"altasuperusuari\" value=\"no\" "
					+ "style=\"margin-left: 2em\" disabled>No</label>"
					+ "</td>"
					+ "</tr>"
					+ "</table>"
					+ "<label><input type=\"radio\" name=\"administrador\" value=\"baixa\" style=\"margin-left: 3em\" "
					+ "disabled><b>Baixa.</b> Introduir el nom i contrasenya de l'usuari que es vol donar de baixa. (*) Camps obligatoris.</label>"
					+ "<table style=\"margin-left: 4em\">"
					+ "<tr>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Nom de l'usuari (*): <input type=\"text\" name=\"baixausuari\" value=\"\" "
					+ "disabled></label>"
					+ "</td>"
					+ "<td style=\"width: 30em\">"
					+ "<label>Contrasenya (*): <input type=\"text\" name=\"baixacontrasenya\" value=\"\" "
					+ "disabled></label>"
					+ "</td>"
					+ "</tr>"
					+ "</table>"
					+ "</font>";
		}
		// The exit option is always enabled; the current missatgeError is written in red under the
		// options.
		plana += "<br><label><input type=\"radio\" name=\"operacio\" value=\"sortir\">"
					+ "<b>Sortir de la plana d'administració:</b></label> "
					+ "Tanca la sessió d'administració.<br>"
					+ "</fieldset>"
					+ "<font color=\"red\"><b>" + missatgeError + "</b></font>"
					+ "<br><br>"
					+ "<input type=\"submit\" name=\"autenticar\" value=\"Executar operació\" "
					+ "style=\"width: 200px; height: 35px; font-weight: bold; font-size: 18px\">"
					+ "</form>"
					+ "<p style=\"position: fixed; bottom: 0px; right: 0px\" align=\"right\">"
					+ "@ Jordi Vidal Roca (2011) </p>"
					+ "</body>"
					+ "</html>";
		// Returned whole to the handler, which prints it in one call.
		return plana;
	}

	/**
	 * Construeix el codi de la plana amb la llista de certificats.
	 * @return La plana amb el llistat de certificats que s'enviarà al client.
	 */
	private String planaCertificats() {
		// Builds the search result page from llistatCertificats and missatgeError.
		String plana;
		plana = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
				+ "\"http://www.w3.org/TR/html4/loose.dtd\">"
				+ "<html>"
				+ "<head>"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; "
				+ "charset=UTF-8\">"
				+ "<title>Llistat de certificats</title>"
				+ "</head>"
				+ "<body>"
				+ "<br>"
				+ "<h1 align=\"center\">AUTORITAT DE CERTIFICACIÓ UOC-CA</h1><br>"
				+ "<fieldset>"
				+ "<table>";
		// The header row and data rows are written only when there are results; otherwise only the
		// red message is written.
		if (!llistatCertificats.isEmpty()) {
			plana += "<tr>"
					+ "<td style=\"width: 10em\">"
					+ "<b>Nombre de Serie:</b>"
					+ "</td>"
					+ "<td style=\"width: 15em\">"
					+ "<b>No Vàlid Abans De:</b>"
					+ "</td>"
					+ "<td style=\"width: 15em\">"
					+ "<b>No Vàlid Després De:</b>"
					+ "</td>"
					+ "<td style=\"width: 40em\">"
					+ "<b>Nom Distingit Propietari</b>"
					+ "</td>"
					+ "<td style=\"width: 20em\">"
					+ "<b>Adreça Correu</b>"
					+ "</td>"
					+ "<td style=\"width: 15em\">"
					+ "<b>Data Revocació</b>"
					+ "</td>"
					+ "<td style=\"width: 10em\">"
					+ "<b>Raons revocació</b>"
					+ "</td>"
					+ "<td style=\"width: 15em\">"
					+ "<b>Data Invalidesa</b>"
					+ "</td>"
					+ "<td style=\"width: 10em\">"
					+ "<b>Pendent Revocació</b>"
					+ "</td>"
					+ "<td style=\"width: 50em\">"
					+ "<b>Comentaris Revocació</b>"
					+ "</td>"
					+ "<td style=\"width: 10em\">"
					+ "<b>Pendent Reactivació</b>"
					+ "</td>"
					+ "<td style=\"width: 50em\">"
					+ "<b>Comentaris Reactivació</b>"
					+ "</td>"
					+ "</tr>";
			// One row per certificate. Owner names and comments pass through escapar before
			// entering the HTML, while serials and dates are written with toString. The reason
			// column is filled only when a revocation date exists, so an unrevoked certificate
			// shows empty date and reason cells.
			for (Certificat certificat : llistatCertificats) {
				plana += "<tr>"
						+ "<td>" + certificat.getNombreSerie().toString() + "</td>"
						+ "<td>" + certificat.getNoValidAbans().toString() + "</td>"
						+ "<td>" + certificat.getNoValidDespres().toString() + "</td>"
						+ "<td>" + escapar(certificat.getPropietari().toString()) + "</td>"
						+ "<td>" + (certificat.getNomAlternatiuPropietari() != null ? escapar(certificat.getNomAlternatiuPropietari().toString()) : "") + "</td>"
						+ "<td>" + (certificat.getDataRevocacio() != null ? certificat.getDataRevocacio().toString() : "") + "</td>"
						+ "<td>" + (certificat.getDataRevocacio() != null ? certificat.getRaons() : "") + "</td>"
						+ "<td>" + (certificat.getDataInvalidesa() != null ? certificat.getDataInvalidesa().toString() : "") + "</td>"
						+ "<td>" + (certificat.isPendentRevocacio() ? "SI" : "NO") + "</td>"
						+ "<td>" + (certificat.getComentariRevocacio() != null ? escapar(certificat.getComentariRevocacio()) : "") + "</td>"
						+ "<td>" + (certificat.isPendentReactivacio() ? "SI" : "NO") + "</td>"
						+ "<td>" + (certificat.getComentariReactivacio() != null ? escapar(certificat.getComentariReactivacio()) : "") + "</td>"
						+ "</tr>";
			}
		} else {
			// For an empty result doPost has already set the "no certificates" message.
			plana += "<font color=\"red\"><b>" + missatgeError + "</b></font>";
		}
		// The link points back to this servlet, so following it is a GET that redraws the admin
		// page.
		plana += "</table>"
				+ "</fieldset>"
				+ "<br><br>"
				+ "<a href=\"" + enllacAdministracio + "\">Tornar a pàgina d'administració</a>\n"
				+ "<p style=\"position: fixed; bottom: 0px; right: 0px\" align=\"right\">"
				+ "@ Jordi Vidal Roca (2011) </p>"
				+ "</body>"
				+ "</html>";
		// Returned whole to doPost, which prints it in one call.
		return plana;
	}

	/**
	 * Construeix el codi de la plana amb la llista d'administradors.
	 * @return La plana amb el llistat d'administradors que s'enviarà al client.
	 */
	private String planaAdministradors() {
		// Builds the administrator list page from llistatAdministradors and missatgeError.
		String plana;
		plana = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
				+ "\"http://www.w3.org/TR/html4/loose.dtd\">"
				+ "<html>"
				+ "<head>"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; "
				+ "charset=UTF-8\">"
				+ "<title>Llistat de certificats</title>"
				+ "</head>"
				+ "<body>"
				+ "<br>"
				+ "<h1 align=\"center\">AUTORITAT DE CERTIFICACIÓ UOC-CA</h1><br>"
				+ "<fieldset>"
				+ "<table>";
		// Header and rows only when there are administrators; otherwise the message set by doPost.
		if (!llistatAdministradors.isEmpty()) {
			plana += "<tr>"
					+ "<td style=\"width: 20em\">"
					+ "<b>Nom d'usuari</b>"
					+ "</td>"
					+ "<td style=\"width: 20em\">"
					+ "<b>Contrasenya</b>"
					+ "</td>"
					+ "<td style=\"width: 20em\">"
					+ "<b>Nombre de serie certificat</b>"
					+ "</td>"
					+ "<td style=\"width: 20em\">"
					+ "<b>Es superusuari?</b>"
					+ "</td>"
					+ "</tr>";
			// One row per administrator: the name is escaped, the password column always shows a
			// fixed mask, and the serial cell is empty when no certificate is linked.
			for (Administrador administrador : llistatAdministradors) {
				plana += "<tr>"
						+ "<td>" + escapar(administrador.getUsuari()) + "</td>"
						+ "<td>********</td>"
						+ "<td>" + (administrador.getCertificat() == null ? "" : administrador.getCertificat().getNombreSerie().toString()) + "</td>"
						+ "<td>" + (administrador.esSuperAdministrador() ? "SI" : "NO") + "</td>"			
						+ "</tr>";
			}
		} else {
			// For an empty list doPost has already set the "no administrators" message.
			plana += "<font color=\"red\"><b>" + missatgeError + "</b></font>";
		}
		// Same closing part and back link as the certificate page.
		plana += "</table>"
				+ "</fieldset>"
				+ "<br><br>"
				+ "<a href=\"" + enllacAdministracio + "\">Tornar a pàgina d'administració</a>\n"
				+ "<p style=\"position: fixed; bottom: 0px; right: 0px\" align=\"right\">"
				+ "@ Jordi Vidal Roca (2011) </p>"
				+ "</body>"
				+ "</html>";
		// Returned whole to doPost, which prints it in one call.
		return plana;
	}

	/**
	 * Escapa els caràcters especials d'HTML d'un text.
	 * @return El text escapat, o null si el text és null.
	 */
	private static String escapar(String text) {
		// Null is returned unchanged; the callers shown check for null before calling, except for
		// the user name and the owner name.
		if (text == null) {
			return null;
		}
		// "&" is replaced first so the "&" inside the entities added by the later replacements is
		// not escaped again; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}

/*
 * Drives the administration page through ProvaWeb's HTTP helpers against the shared embedded
 * server and database. It covers CA start-up, certificate search filters, revocation and
 * reactivation with CRL publication, administrator accounts, and reset and logout. Most tests log
 * in with entrar, which stores the client in adm so the @After hook logs it out, because only one
 * administrator may be active at a time. Server state persists between tests, so each test calls
 * certificatCa to restart the CA if an earlier reset stopped it. Each test checks results only
 * against the serial numbers of its own certificates.
 */
package uoc.tfc.ca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.Test;

public class AdministracioTest extends ProvaWeb {

	@Test
	public void postaEnMarxa() throws Exception {
		// Resetting first leaves the CA stopped, so certificatca answers with a 302 redirect,
		// which is visible because the helper clients never follow redirects.
		administrar(entrar(), "operacio", "inicialitzacio");
		assertEquals(302, get(client("127.0.0.1"), "certificatca").getStatusLine().getStatusCode());
		// adm is the client that entrar stored on the line above.
		administrar(adm, "operacio", "postamarxa");
		X509Certificate ca = certificat(bytes(get(client("127.0.0.1"), "certificatca")));
		// The CA certificate must be self-signed: its signature verifies with its own key, and its
		// issuer equals its subject.
		ca.verify(ca.getPublicKey());
		assertEquals(ca.getIssuerX500Principal(), ca.getSubjectX500Principal());
		assertTrue(ca.getSubjectX500Principal().getName().startsWith("CN=UOC_CA,"));
		assertEquals(2048, ((RSAPublicKey) ca.getPublicKey()).getModulus().bitLength());
	}

	@Test
	public void consultaDeCertificatsPerFiltres() throws Exception {
		certificatCa();
		String serie = serie(formulariCertificat("opcio", "autosignat", "fitxerautosignat", pem(autosignat(claus(), "pere@uoc.edu"))));
		String altre = "<td>" + serie(certificatDePeticio("Quim", claus())) + "</td>";
		CloseableHttpClient admin = entrar();
		revocar(admin, serie, "0");
		String[][] filtres = { { "cercaserie", serie }, { "cercapropietari", "pere" }, { "cercaadreca", "PERE@uoc" }, { "cercarevocat", "on" } };
		for (String[] filtre : filtres) {
			String trobats = consulta(admin, filtre);
			// The field name serves as the failure message, and Quim's certificate must be left
			// out by every filter.
			assertTrue(filtre[0], trobats.contains("<td>" + serie + "</td>") && !trobats.contains(altre));
		}
		assertTrue(consulta(admin, "cercapropietari", "ningu").contains("No hi han certificats que compleixin les condicions a la base de dades"));
	}

	@Test
	public void revocacioReactivacioIPublicacioDeLaCrl() throws Exception {
		X509Certificate ca = certificatCa();
		BigInteger serie = certificat(certificatDePeticio("Ot", claus())).getSerialNumber();
		CloseableHttpClient admin = entrar();
		// Reason 1 must come back as KEY_COMPROMISE once the crl operation regenerates the list.
		revocar(admin, serie.toString(), "1");
		administrar(admin, "operacio", "crl");
		assertEquals(CRLReason.KEY_COMPROMISE, crl(ca).getRevokedCertificate(serie).getRevocationReason());
		administrar(admin, "operacio", "gestiocert", "certificat", "reactivacio", "reactivacioserie", serie.toString());
		administrar(admin, "operacio", "crl");
		X509CRL crl = crl(ca);
		// After reactivation the entry stays on the new CRL, with reason REMOVE_FROM_CRL instead
		// of being dropped.
		assertEquals(CRLReason.REMOVE_FROM_CRL, crl.getRevokedCertificate(serie).getRevocationReason());
		// El nombre de la CRL publicada abans es llegeix i es torna a fer servir: 1
		assertArrayEquals(new byte[] { 4, 3, 2, 1, 1 }, crl.getExtensionValue("2.5.29.20"));
		assertTrue(revocar(admin, "u", "1").contains("El valor introduït com a nombre de serie no es un nombre sencer."));
	}

	/** Baixa la CRL de llistatcrl i en comprova la signatura de la CA. */
	static X509CRL crl(X509Certificate ca) throws Exception {
		// A fresh unauthenticated client is enough, and verify throws if the list was not signed
		// with the key of ca.
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(bytes(get(client("127.0.0.1"), "llistatcrl"))));
		crl.verify(ca.getPublicKey());
		return crl;
	}

	@Test
	public void gestioDAdministradors() throws Exception {
		certificatCa();
		String serie = serie(certificatDePeticio("Pol", claus()));
		CloseableHttpClient admin = entrar();
		alta(admin, "pol", serie);
		alta(admin, "eva", "");
		assertTrue(alta(admin, "eva", "").contains("Aquest usuari administrador ja existeix."));
		assertTrue(alta(admin, "ada", "1").contains("El nombre de serie del certificat no existeix."));
		assertTrue(alta(admin, "ada", "u").contains("El valor introduït com a nombre de serie no es un nombre sencer."));
		String llista = administrar(admin, "operacio", "gestioadm", "administrador", "consulta");
		// La contrasenya no es mostra, i a la base de dades només n'hi ha el resum
		assertTrue(llista.contains("<td>pol</td><td>********</td><td>" + serie + "</td><td>NO</td>"));
		assertTrue(llista.contains("<td>eva</td><td>********</td><td></td><td>NO</td>") && !llista.contains("<td>ada</td>"));
		// Reads the row directly to check that the stored password is not the plaintext clau that
		// alta sets.
		try (Connection bd = bd()) {
			PreparedStatement consulta = bd.prepareStatement("SELECT contrasenya FROM administrador WHERE usuari = ?");
			consulta.setString(1, "pol");
			ResultSet fila = consulta.executeQuery();
			assertTrue(fila.next() && !fila.getString(1).equals("clau"));
		}
		// Deletion requires the target account's own password, and the logged-in default
		// administrator cannot be removed.
		assertTrue(baixa(admin, "eva", "dolenta").contains("La contrasenya es incorrecta."));
		assertTrue(baixa(admin, "administrador", "contrasenya").contains("Aquest usuari administrador esta actiu, no es pot esborrar."));
		baixa(admin, "eva", "clau");
		assertFalse(administrar(admin, "operacio", "gestioadm", "administrador", "consulta").contains("<td>eva</td>"));
	}

	@Test
	public void operacioSenseTriarMostraLaPlana() throws Exception {
		CloseableHttpClient admin = entrar();
		// A post with no operacio field shows the prompt. Choosing a section without a sub-action
		// just redisplays the main page.
		assertTrue(administrar(admin, "autenticar", "Executar operació").contains("Tens que seleccionar una operació d'administració"));
		assertTrue(administrar(admin, "operacio", "gestiocert").contains("ADMINISTRACIÓ DE LA CA"));
		assertTrue(administrar(admin, "operacio", "gestioadm").contains("ADMINISTRACIÓ DE LA CA"));
	}

	/**
	 * Posts the delete form; the password must be the account's own for the deletion to go
	 * through.
	 */
	static String baixa(CloseableHttpClient admin, String usuari, String contrasenya) throws Exception {
		return administrar(admin, "operacio", "gestioadm", "administrador", "baixa", "baixausuari", usuari, "baixacontrasenya", contrasenya);
	}

	@Test
	public void inicialitzacioISortida() throws Exception {
		certificatCa();
		certificatDePeticio("Nil", claus());
		CloseableHttpClient admin = entrar();
		alta(admin, "nil", "");
		// The reset removes the added administrator and every certificate and stops the CA, so
		// both public certificate pages report it as stopped.
		administrar(admin, "operacio", "inicialitzacio");
		String llista = administrar(admin, "operacio", "gestioadm", "administrador", "consulta");
		assertTrue(llista.contains("<td>administrador</td>") && !llista.contains("<td>nil</td>"));
		assertTrue(consulta(admin).contains("No hi han certificats que compleixin les condicions a la base de dades"));
		assertTrue(text(get(client("127.0.0.1"), "formularicertificat")).contains("La CA es aturada en aquest moment."));
		assertTrue(text(get(client("127.0.0.1"), "gestiocertificats")).contains("La CA es aturada en aquest moment."));
		// Sortir tanca la sessió i deixa lloc a un altre administrador
		sortir();
		// The old session is gone, so the page redirects. entrar below succeeds only because the
		// active slot was released, and the @After hook then logs that new session out.
		assertEquals(302, get(admin, "administracio").getStatusLine().getStatusCode());
		entrar();
	}
}

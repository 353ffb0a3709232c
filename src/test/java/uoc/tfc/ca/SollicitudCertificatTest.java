/*
 * Checks three ways the public request form issues certificates: filled-in fields returned as a
 * PKCS#12 store, a PKCS#10 request, and a self-signed certificate re-signed by the CA. Each result
 * is verified against the CA certificate and checked for subject, key and alternative names.
 */
package uoc.tfc.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.junit.Test;

public class SollicitudCertificatTest extends ProvaWeb {

	@Test
	public void certificatPerFormulari() throws Exception {
		X509Certificate ca = certificatCa();
		byte[] p12 = formulariCertificat("opcio", "formulari", "nom", "Berta", "cognoms", "Soler", "adreca", "berta@uoc.edu", "usuari", "berta",
				"contrasenya", "secret", "organitzacio", "UOC, Barcelona", "departament", "", "ciutat", "Girona", "provincia", "", "pais", "es");
		KeyStore magatzem = KeyStore.getInstance("PKCS12", "BC");
		// The store opens with the password sent in the form, and the entry alias is the usuari
		// value.
		magatzem.load(new ByteArrayInputStream(p12), "secret".toCharArray());
		X509Certificate emes = (X509Certificate) magatzem.getCertificate("berta");
		emes.verify(ca.getPublicKey());
		// The CN joins nom and cognoms, the comma in the organization is escaped, pais is
		// uppercased, and the empty departament and provincia produce no attribute.
		assertEquals("CN=Berta Soler,O=UOC\\, Barcelona,C=ES,L=Girona", emes.getSubjectX500Principal().getName());
		// Type 1 is an rfc822Name entry holding the adreca value.
		assertEquals("[[1, berta@uoc.edu]]", emes.getSubjectAlternativeNames().toString());
		RSAPrivateKey clau = (RSAPrivateKey) magatzem.getKey("berta", "secret".toCharArray());
		// Equal moduli show that the stored private key belongs to the issued certificate.
		assertEquals(((RSAPublicKey) emes.getPublicKey()).getModulus(), clau.getModulus());
		// The error page is read as ISO-8859-1 for its accented text. Each missing required field
		// is listed, each one followed by a comma and a space.
		String falten = new String(formulariCertificat("opcio", "formulari", "nom", "", "cognoms", "Soler", "adreca", "", "usuari", "berta",
				"contrasenya", "secret", "pais", ""), "ISO-8859-1");
		assertTrue(falten.contains("Falten introduir els següents camps obligatoris: Nom, Adreça correu, Pais, "));
	}

	@Test
	public void certificatDePeticioPkcs10() throws Exception {
		X509Certificate ca = certificatCa();
		KeyPair claus = claus();
		X509Certificate emes = certificat(certificatDePeticio("Jana", claus));
		emes.verify(ca.getPublicKey());
		assertEquals(claus.getPublic(), emes.getPublicKey());
		assertEquals(new X500Principal("CN=Jana, C=ES"), emes.getSubjectX500Principal());
		// El punt de distribució de la CRL no en limita les raons
		assertNull(CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(emes.getExtensionValue("2.5.29.31"))).getDistributionPoints()[0].getReasons());
		// A certificate uploaded in the PKCS#10 field must be rejected.
		assertTrue(new String(formulariCertificat("opcio", "peticio", "fitxerpkcs10", pem(emes)), "ISO-8859-1")
				.contains("El fitxer no contenia una petició de certificació."));
	}

	@Test
	public void certificatAutosignatAmbNomAlternatiu() throws Exception {
		X509Certificate ca = certificatCa();
		KeyPair claus = claus();
		// The CA keeps the self-signed certificate's public key and its email alternative name.
		X509Certificate emes = certificat(formulariCertificat("opcio", "autosignat", "fitxerautosignat", pem(autosignat(claus, "pere@uoc.edu"))));
		emes.verify(ca.getPublicKey());
		assertEquals(claus.getPublic(), emes.getPublicKey());
		assertEquals("[[1, pere@uoc.edu]]", emes.getSubjectAlternativeNames().toString());
	}

	@Test
	public void certificatAutosignatSenseNomAlternatiu() throws Exception {
		X509Certificate ca = certificatCa();
		X509Certificate emes = certificat(formulariCertificat("opcio", "autosignat", "fitxerautosignat", pem(autosignat(claus(), null))));
		emes.verify(ca.getPublicKey());
		// With no email in the input, the issued certificate has no alternative names at all.
		assertNull(emes.getSubjectAlternativeNames());
	}
}

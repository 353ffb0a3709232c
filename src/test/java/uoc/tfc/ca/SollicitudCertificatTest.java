package uoc.tfc.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class SollicitudCertificatTest extends ProvaWeb {

	@Test
	public void certificatAutosignatAmbNomAlternatiu() throws Exception {
		X509Certificate ca = certificatCa();
		KeyPair claus = claus();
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
		assertNull(emes.getSubjectAlternativeNames());
	}
}

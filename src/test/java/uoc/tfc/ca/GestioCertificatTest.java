/*
 * Covers the public certificate-management form in two parts. The first is renewal of a
 * certificate issued by this CA. The second is user requests for revocation and reactivation,
 * which must appear flagged with their comments in the administrator's search.
 */
package uoc.tfc.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import org.junit.Test;

public class GestioCertificatTest extends ProvaWeb {

	@Test
	public void renovacio() throws Exception {
		X509Certificate ca = certificatCa();
		byte[] pem = certificatDePeticio("Lia", claus());
		X509Certificate renovat = certificat(bytes(multipart(client("127.0.0.1"), "gestiocertificats", "opcio", "renovacio", "fitxerrenovacio", pem)));
		renovat.verify(ca.getPublicKey());
		// X509Certificate equality compares encodings, so renewal is expected to return the
		// submitted certificate unchanged.
		assertEquals(certificat(pem), renovat);
		assertTrue(text(multipart(client("127.0.0.1"), "gestiocertificats", "opcio", "renovacio", "fitxerrenovacio",
				pem(autosignat(claus(), null)))).contains("El certificat no pertany a aquesta CA."));
	}

	@Test
	public void sollicitudsDeRevocacioIReactivacio() throws Exception {
		certificatCa();
		byte[] pem = certificatDePeticio("Teo", claus());
		String serie = "<td>" + serie(pem) + "</td>", altre = "<td>" + serie(certificatDePeticio("Ulla", claus())) + "</td>";
		multipart(client("127.0.0.1"), "gestiocertificats", "opcio", "revocacio", "fitxerrevocacio", pem, "comentarirevocacio", "clau perduda");
		String pendents = consulta(entrar(), "cercarevocacio", "on");
		assertTrue(pendents.contains(serie) && pendents.contains("<td>SI</td><td>clau perduda</td>") && !pendents.contains(altre));
		// adm is the session opened by entrar in the search above. sortir then frees the single
		// active slot so the second entrar can log in.
		revocar(adm, serie(pem), "1");
		sortir();
		multipart(client("127.0.0.1"), "gestiocertificats", "opcio", "reactivacio", "fitxerreactivacio", pem, "comentarireactivacio", "clau trobada");
		pendents = consulta(entrar(), "cercareactivacio", "on");
		assertTrue(pendents.contains(serie) && pendents.contains("<td>SI</td><td>clau trobada</td>") && !pendents.contains(altre));
	}
}

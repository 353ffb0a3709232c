/*
 * Checks that the home page carries the CA title and links to each public page and the login page.
 * It also checks that the request form page renders its headings.
 */
package uoc.tfc.ca;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IniciTest extends ProvaWeb {

	@Test
	public void planaIniciIFormulariDeCertificat() throws Exception {
		String inici = text(get(client("127.0.0.1"), ""));
		assertTrue(inici.contains("AUTORITAT DE CERTIFICACIÓ UOC-CA"));
		for (String enllac : new String[] { "formularicertificat", "gestiocertificats", "certificatca", "llistatcrl", "autenticacioadministrador" }) {
			// The link name is the failure message.
			assertTrue(enllac, inici.contains("href=\"" + enllac + "\""));
		}
		String formulari = text(get(client("127.0.0.1"), "formularicertificat"));
		assertTrue(formulari.contains("AUTORITAT DE CERTIFICACIÓ UOC-CA"));
		assertTrue(formulari.contains("PETICIÓ DE CERTIFICACIÓ") && formulari.contains("FORMULARI DE PETICIÓ"));
	}
}

package uoc.tfc.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.Test;

public class AutenticacioTest extends ProvaWeb {

	@Test
	public void contrasenyaDesDeLaMateixaMaquina() throws Exception {
		CloseableHttpClient local = client("127.0.0.1");
		assertTrue(text(autenticar(local, "usuariadm", "administrador", "contrasenyaadm", "dolenta")).contains("La contrasenya introduïda es errònia"));
		// Tornar a carregar la plana torna a mostrar el formulari
		assertTrue(text(get(local, "autenticacioadministrador")).contains("name=\"usuariadm\""));
		HttpResponse resposta = multipart(local, "autenticacioadministrador", "usuariadm", "administrador", "contrasenyaadm", "contrasenya");
		// Stored in adm so the @After hook logs this session out, freeing the single active slot
		// for other tests.
		adm = local;
		assertTrue(resposta.getFirstHeader("Location").getValue().endsWith("/administracio"));
		assertTrue(text(get(local, "administracio")).contains("ADMINISTRACIÓ DE LA CA"));
		// Només hi pot haver un administrador actiu
		assertTrue(text(get(client("127.0.0.1"), "autenticacioadministrador")).contains("Hi ha un administrador actiu."));
	}

	@Test
	public void certificatDAdministradorEntraComElSeuAdministrador() throws Exception {
		certificatCa();
		byte[] pem = certificatDePeticio("Anna", claus());
		alta(entrar(), "anna", serie(pem));
		// Logging out after the alta frees the slot for anna's certificate login.
		sortir();
		CloseableHttpClient remot = client("127.0.0.2");
		// The PEM is sent as the certificatadm upload, with no user name or password.
		HttpResponse resposta = autenticar(remot, "certificatadm", pem);
		assertEquals(302, resposta.getStatusLine().getStatusCode());
		adm = remot;
		// anna no és superadministradora: no pot inicialitzar la CA
		assertTrue(text(get(remot, "administracio")).contains("value=\"inicialitzacio\" disabled"));
	}

	@Test
	public void certificatSenseAdministradorORevocatNoEntra() throws Exception {
		certificatCa();
		byte[] pem = certificatDePeticio("Marc", claus());
		assertTrue(text(autenticar(client("127.0.0.2"), "certificatadm", pem)).contains("Aquest certificat no pertany a un usuari administrador"));
		revocar(entrar(), serie(pem), "1");
		sortir();
		// The certificate still has no administrator, so the revoked message must take precedence
		// over the unknown-administrator one.
		assertTrue(text(autenticar(client("127.0.0.2"), "certificatadm", pem)).contains("Aquest certificat està revocat"));
	}
}

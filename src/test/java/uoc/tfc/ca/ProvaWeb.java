package uoc.tfc.ca;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * Base de les proves: engega una sola vegada l'aplicació web en un Tomcat 9 incrustat, tal com
 * ho fa el servidor (amb l'escaneig de @WebServlet), contra la base de dades MariaDB del README,
 * i dona els passos que fa un navegador.
 */
public abstract class ProvaWeb {

	static String arrel;

	/** Client de l'administrador que ha entrat en la prova; en acabar en surt. */
	CloseableHttpClient adm;

	@BeforeClass
	public static void engegar() throws Exception {
		if (arrel != null) return;
		Security.addProvider(new BouncyCastleProvider());
		// Cada execució comença amb la base de dades i els fitxers de la CA buits
		try (Connection bd = bd()) {
			bd.createStatement().execute("DROP TABLE IF EXISTS administrador, certificat");
		}
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory(Paths.get("target"), "tomcat").toString());
		tomcat.setPort(0);
		Context context = tomcat.addWebapp("/uoc-ca", new File("src/main/webapp").getAbsolutePath());
		WebResourceRoot recursos = new StandardRoot(context);
		recursos.addPreResources(new DirResourceSet(recursos, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
		context.setResources(recursos);
		tomcat.start();
		arrel = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/uoc-ca/";
	}

	/** Una connexió a la base de dades de la CA. */
	static Connection bd() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/uocca", "uocca", "uocca");
	}

	@After
	public void sortir() throws Exception {
		if (adm != null) administrar(adm, "operacio", "sortir");
		adm = null;
	}

	/** Un navegador nou, que es connecta des de l'adreça donada; 127.0.0.1 és la del servidor. */
	static CloseableHttpClient client(String adreca) throws Exception {
		return HttpClients.custom().setDefaultRequestConfig(
				RequestConfig.custom().setLocalAddress(InetAddress.getByName(adreca)).build()).disableRedirectHandling().build();
	}

	static String text(HttpResponse resposta) throws Exception {
		return EntityUtils.toString(resposta.getEntity(), "UTF-8");
	}

	static byte[] bytes(HttpResponse resposta) throws Exception {
		return EntityUtils.toByteArray(resposta.getEntity());
	}

	/** Fa la petició i en desa la resposta sencera, de manera que la connexió queda lliure. */
	static HttpResponse executar(CloseableHttpClient client, HttpUriRequest peticio) throws Exception {
		HttpResponse resposta = client.execute(peticio);
		if (resposta.getEntity() != null) resposta.setEntity(new BufferedHttpEntity(resposta.getEntity()));
		return resposta;
	}

	static HttpResponse get(CloseableHttpClient client, String cami) throws Exception {
		return executar(client, new HttpGet(arrel + cami));
	}

	/** Envia un formulari multipart: cada valor String és un camp de text i cada byte[] un fitxer. */
	static HttpResponse multipart(CloseableHttpClient client, String cami, Object... camps) throws Exception {
		MultipartEntityBuilder cos = MultipartEntityBuilder.create();
		for (int i = 0; i < camps.length; i += 2) {
			if (camps[i + 1] instanceof byte[]) cos.addBinaryBody((String) camps[i], (byte[]) camps[i + 1], ContentType.DEFAULT_BINARY, "fitxer.pem");
			else cos.addTextBody((String) camps[i], (String) camps[i + 1]);
		}
		HttpPost post = new HttpPost(arrel + cami);
		post.setEntity(cos.build());
		return executar(client, post);
	}

	/** Envia el formulari de la plana d'administració i en torna la plana que respon. */
	static String administrar(CloseableHttpClient client, String... camps) throws Exception {
		List<NameValuePair> parells = new ArrayList<NameValuePair>();
		for (int i = 0; i < camps.length; i += 2) parells.add(new BasicNameValuePair(camps[i], camps[i + 1]));
		HttpPost post = new HttpPost(arrel + "administracio");
		post.setEntity(new UrlEncodedFormEntity(parells, "UTF-8"));
		return text(executar(client, post));
	}

	/** Revoca el certificat amb el nombre de sèrie donat, per la raó donada. */
	static String revocar(CloseableHttpClient client, String serie, String raons) throws Exception {
		return administrar(client, "operacio", "gestiocert", "certificat", "revocacio", "revocacioserie", serie, "raons", raons);
	}

	/** Dona d'alta un administrador no superusuari amb la contrasenya "clau". */
	static String alta(CloseableHttpClient client, String usuari, String serie) throws Exception {
		return administrar(client, "operacio", "gestioadm", "administrador", "alta", "altausuari", usuari, "altacontrasenya", "clau",
				"altaserie", serie, "altasuperusuari", "no");
	}

	/** Cerca certificats amb els filtres donats, i la resta de camps de la plana buits. */
	static String consulta(CloseableHttpClient client, String... filtres) throws Exception {
		List<String> camps = new ArrayList<String>(Arrays.asList(filtres));
		camps.addAll(Arrays.asList("operacio", "consulta", "cercaserie", "", "cercaabans", "", "cercadespres", "", "cercapropietari", "", "cercaadreca", ""));
		return administrar(client, camps.toArray(new String[0]));
	}

	/** Obre la plana d'autenticació i hi envia el formulari; torna la resposta. */
	static HttpResponse autenticar(CloseableHttpClient client, Object... camps) throws Exception {
		get(client, "autenticacioadministrador");
		return multipart(client, "autenticacioadministrador", camps);
	}

	/** L'administrador per defecte entra des de la mateixa màquina. */
	CloseableHttpClient entrar() throws Exception {
		CloseableHttpClient client = client("127.0.0.1");
		if (autenticar(client, "usuariadm", "administrador", "contrasenyaadm", "contrasenya").getStatusLine().getStatusCode() != 302) throw new AssertionError("L'administrador no ha pogut entrar");
		return adm = client;
	}

	/** Engega la CA si és aturada i en torna el certificat, baixat de certificatca. */
	X509Certificate certificatCa() throws Exception {
		HttpResponse resposta = get(client("127.0.0.1"), "certificatca");
		if (resposta.getStatusLine().getStatusCode() != 200) {
			administrar(entrar(), "operacio", "postamarxa");
			sortir();
			resposta = get(client("127.0.0.1"), "certificatca");
		}
		return certificat(bytes(resposta));
	}

	/** Demana a formularicertificat un certificat per a una petició PKCS#10 nova i en torna el PEM. */
	static byte[] certificatDePeticio(String nom, KeyPair claus) throws Exception {
		PKCS10CertificationRequest peticio = new PKCS10CertificationRequest("SHA256withRSA", new X500Principal("CN=" + nom + ", C=ES"), claus.getPublic(), null, claus.getPrivate());
		return formulariCertificat("opcio", "peticio", "fitxerpkcs10", pem(peticio));
	}

	/** Envia el formulari de formularicertificat i en torna el que respon. */
	static byte[] formulariCertificat(Object... camps) throws Exception {
		return bytes(multipart(client("127.0.0.1"), "formularicertificat", camps));
	}

	/** Un certificat autosignat de Pere, amb l'adreça de correu com a subjectAltName si no és null. */
	static X509Certificate autosignat(KeyPair claus, String correu) throws Exception {
		X500Principal nom = new X500Principal("CN=Pere, C=ES");
		long ara = System.currentTimeMillis();
		JcaX509v3CertificateBuilder generador = new JcaX509v3CertificateBuilder(nom, BigInteger.ONE, new Date(ara - 60000), new Date(ara + 86400000L), nom, claus.getPublic());
		if (correu != null) generador.addExtension(X509Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, correu)));
		return new JcaX509CertificateConverter().getCertificate(generador.build(new JcaContentSignerBuilder("SHA256withRSA").build(claus.getPrivate())));
	}

	static String serie(byte[] pem) throws Exception {
		return certificat(pem).getSerialNumber().toString();
	}

	static X509Certificate certificat(byte[] pem) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(pem));
	}

	static KeyPair claus() throws Exception {
		KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
		generador.initialize(1024);
		return generador.generateKeyPair();
	}

	static byte[] pem(Object objecte) throws Exception {
		StringWriter text = new StringWriter();
		PEMWriter escriptor = new PEMWriter(text);
		escriptor.writeObject(objecte);
		escriptor.close();
		return text.toString().getBytes("US-ASCII");
	}
}

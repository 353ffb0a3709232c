package uoc.tfc.ca;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Classe que gestiona el certificat de la CA
 */
public class CertificatCa {
	/** Durada del certificat */
	private static long duracioCertificatCa = 315360000000L;
	/** Algorisme de signatura */
	private static String algorismeSignatura = "SHA256WithRSAEncryption";
	/** Nom del fitxer on s'emmagatzema el certificat de la CA */
	private static String nomFitxer = "certificat_ca.pem";
	/** Directori de la CA on s'emmagatzema el fitxer amb certificat de la CA*/
	private static String directoriFitxer = System.getProperty("catalina.base") + "/Fitxers_CA/Certificats/";
	/** Certificat de la CA*/
	private X509Certificate certificat;
	
	/**
	 * Constructor per defecte.
	 * S'utilitza per recuperar una instancia d'objecte
	 */
	public CertificatCa() {
		// No implementat
	}

	/**
	 * Constructor de la classe per a crear el certificat de la CA
	 * @param clauPublicaCa La clau publica de la CA
	 * @param clauPrivadaCa La clau privada de la CA
	 * @param emissor		El nom distingit del emissor/subjecte
	 */
	public CertificatCa(PublicKey clauPublicaCa, PrivateKey clauPrivadaCa, X500Principal emissor) {
		// Dades per al certificat                                  
		BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());
		// One clock reading gives both dates. duracioCertificatCa is 315360000000 ms, which is
		// 3650 days, so a certificate made now expires ten 365-day years later.
		long ara = System.currentTimeMillis();
		Date validityNotBefore = new Date(ara);
		Date validityNotAfter = new Date(ara + duracioCertificatCa);
		 
		// Issuer and subject are the same name, so the result is a self-signed certificate, signed
		// with the private key of the same pair.
		// The version 1 builder takes no extensions, so the certificate carries none.
		JcaX509v1CertificateBuilder generadorCertificat = new JcaX509v1CertificateBuilder(emissor, 
			serialNumber, validityNotBefore, validityNotAfter, emissor, clauPublicaCa);
		
		// Both steps ask for the provider "BC", which this class never registers. ParellClaus and
		// MagatzemClaus add it, so one of them has to run first.
		try {
			// Creacio del certificat
			ContentSigner signantContingut = new JcaContentSignerBuilder(algorismeSignatura).setProvider("BC").
				build(clauPrivadaCa);
			certificat = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				generadorCertificat.build(signantContingut));
		} catch (OperatorCreationException e) {
			throw new RuntimeException("Hi ha hagut un problema creant l'operador per " +
				"l'encriptaci\u00f3 del certificat de la CA.");
		} catch (CertificateException e) {
			throw new RuntimeException("Hi ha hagut un problema en la creaci\u00f3 del " +
				"certificat de la CA.");
		}
	}
	
	/**
	 * Retorna el certificat de la CA
	 * @return El certificat de la CA
	 */
	public X509Certificate getCertificat() {
		// Null when the object came from the no-argument constructor and setCertificat has not
		// been called.
		return certificat;
	}
	
	/** Modifica el certificat de la CA
	 * @param certificat El nou certificat de la CA
	 */
	public void setCertificat(X509Certificate certificat) {
		this.certificat=certificat;
	}
	
	/**
	 * Envia el certificat pel canal de comunicacions
	 * Crea el directori i el fitxer on s'emmagatzemara el certificat si no existeixen
	 * Omple el fitxer amb el certificat de la CA
	 */
	public FileInputStream enviar() {
		FileInputStream sortidaFitxerCertificat = null;
		// The path starts from the catalina.base system property; if that property is unset, the
		// text "null" begins the path.
		File directori = new File(directoriFitxer);
		if (!directori.exists()) {
			directori.mkdirs();
		}
		File fitxerCertificat = new File(directoriFitxer + nomFitxer);
		try {
			// Every call overwrites the same file with the current certificate.
			PEMWriter fitxerPEM = new PEMWriter(new FileWriter(fitxerCertificat));
			fitxerPEM.writeObject(certificat);
			fitxerPEM.close();
			// The writer is closed before the file is reopened, so the stream reads the whole PEM
			// text. The caller owns the stream and must close it.
			sortidaFitxerCertificat = new FileInputStream(fitxerCertificat);
		} catch (FileNotFoundException e) {
			throw new RuntimeException("El fitxer per guardar el certificat no existeix.");
		} catch (IOException e) {
			throw new RuntimeException("Hi ha un problema d'escriptura al fitxer del " +
				"certificat.");
		}
		return sortidaFitxerCertificat;
	}
}

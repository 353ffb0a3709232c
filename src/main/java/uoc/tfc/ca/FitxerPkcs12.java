package uoc.tfc.ca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Genera i envia un fitxer PKCS#12.
 * El client rep el contingut del fitxer PKCS#12 d'aquesta classe pel canal de comunicacions.
 */
public class FitxerPkcs12 {
	/** El magatzem de claus */
	private KeyStore magatzemPkcs12 = null;
	/** Clau del magatzem de claus */
	char[] clauFitxerPkcs12 = null;
		
	/**
	 * Constructor per a crear el fitxer pkcs#12
	 * @param usuari 			Nom del usuari a qui pertany el fitxer pkcs#12
	 * @param clauPkcs12 		La clau per protegir el fitxer pkcs#12
	 * @param clauPrivada		La clau privada del usuari
	 * @param certificats		El certificat del usuari i el intermedi si es el cas
	 */
	public FitxerPkcs12(String usuari, String clauPkcs12, PrivateKey clauPrivada, X509Certificate[] certificats) {
		// Valors per defecte del magatzem de claus
		clauFitxerPkcs12 = clauPkcs12.toCharArray();
		// "PKCS12-DEF" from the BC provider builds the store in memory only. load(null, null) is
		// needed to initialise it empty before any entry is set, and nothing reaches the disk
		// here.
		try {
			// Obre el magatzem de claus, els paràmetres són el nom del magatzem i el proveïdor
			magatzemPkcs12 = KeyStore.getInstance("PKCS12-DEF","BC");
			magatzemPkcs12.load(null,null);
			
			// usuari becomes the alias. The chain must start with the certificate for clauPrivada,
			// and the same password protects this entry and, in enviar, the whole store.
			try {
				// Afegir una entrada al magatzem de claus 
				magatzemPkcs12.setKeyEntry(usuari, clauPrivada, clauFitxerPkcs12, certificats);
			} catch(KeyStoreException e) {
				throw new RuntimeException("No s'ha pogut crear una entrada per la clau al magatzem " +
					"PKCS#12.");
			}			
		} catch(KeyStoreException e) {
			throw new RuntimeException("Hi ha hagut algún problema creant el magatzem PKCS#12.");
		} catch(NoSuchProviderException e) {
			throw new RuntimeException("El proveidor Bouncy Castle (BC) no existeix.");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No existeix l'algorisme que es vol utilitzar al magatzem PKCS#12.");
		} catch (CertificateException e) {
			throw new RuntimeException("Hi ha un problema emmagatzemant el certificat al magatzem PKCS#12.");
		} catch (IOException e) {
			throw new RuntimeException("Hi ha un problema d'escriptura al fitxer del magatzem PKCS#12.");
		}
	}

	/**
	 * Envia pel sortida el que conté el magatzem de claus PKCS#12 
	 */
	public ByteArrayOutputStream enviar() {
		// Each call serialises the store afresh into a new buffer holding a complete PKCS#12 file.
		ByteArrayOutputStream sortidaFitxerPkcs12 = new ByteArrayOutputStream();
		try {
			magatzemPkcs12.store(sortidaFitxerPkcs12, clauFitxerPkcs12);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No existeix l'algorisme que es vol utilitzar al magatzem PKCS#12.");
		} catch (CertificateException e) {
			throw new RuntimeException("Hi ha un problema emmagatzemant el certificat al magatzem PKCS#12.");
		} catch (IOException e) {
			throw new RuntimeException("Hi ha un problema d'escriptura al fitxer del magatzem PKCS#12.");
		} catch (KeyStoreException e) {
			throw new RuntimeException("Hi ha hagut algún problema creant el magatzem PKCS#12.");
		}
		return sortidaFitxerPkcs12;
	}
}

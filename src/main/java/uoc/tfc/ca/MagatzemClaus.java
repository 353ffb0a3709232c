package uoc.tfc.ca;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Classe que gestiona el mmagatzem de claus de la CA
 */
public class MagatzemClaus {
	/** Directori de la CA on s'emmagatzema la clau privada de la CA*/
	private static String directoriMagatzem = System.getProperty("catalina.base") + "/Fitxers_CA/Magatzem/";
	/** La clau del magatzem de claus */
	private String clauMagatzem;
	/** El nom del magatzem de claus */
	private String nomMagatzem;
	/** El magatzem de claus */
	private KeyStore magatzemClaus;
	
	/**
	 * Constructor de la classe
	 * @param nouNomMagatzem	El nom del nou magatzem de claus
	 * @param novaClauMagatzem	La clau del nou magatzem de claus
	 */
	public MagatzemClaus(String nouNomMagatzem, String novaClauMagatzem) {
		// Security.addProvider does nothing when BC is already installed, so building several
		// objects is harmless. BC is needed for the "BKS" store below.
		Security.addProvider(new BouncyCastleProvider());
		nomMagatzem = directoriMagatzem + nouNomMagatzem + ".bks"; 
		clauMagatzem = novaClauMagatzem;
		File fitxerMagatzem = new File(nomMagatzem);
		// Creacio del magatzem de claus
		try {
			magatzemClaus = KeyStore.getInstance("BKS", "BC");				
			// A missing file is created at once as an empty store under this password, so every
			// later construction takes the load branch.
			if (!fitxerMagatzem.exists()) {
				// El magatzem de claus no existeix, es crea
				File directori = new File(directoriMagatzem);
				if (!directori.exists()) {
					directori.mkdirs();
				}
				try {
					FileOutputStream sortidaFitxerMagatzem = new FileOutputStream(fitxerMagatzem);
					// A keystore has to be initialised by load before store will accept it;
					// load(null, null) gives an empty one.
					magatzemClaus.load(null,null);
					magatzemClaus.store(sortidaFitxerMagatzem, clauMagatzem.toCharArray());
					sortidaFitxerMagatzem.close();
				} catch (KeyStoreException e) {
					throw new RuntimeException("Hi ha hagut un problema creant el magatzem de claus.");
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException("L'algorisme necessari per crear el magatzem de claus no existeix.");
				} catch (CertificateException e) {
					throw new RuntimeException("Hi ha hagut un problema creant el magatzem de claus.");
				} catch (FileNotFoundException e) {
					throw new RuntimeException("No s'ha pogut crear el fitxer per al magatzem de claus.");
				} catch (IOException e) {
					throw new RuntimeException("Hi ha hagut un problema en la lectura/escriptura del fitxer " +
							"del magatzem de claus.");
				}
			} else {
				// El magatzem de claus existeix. S'obre per treballar amb ell
				try {
					FileInputStream entradaFitxerMagatzem = new FileInputStream(fitxerMagatzem);
					// A wrong password makes load fail with IOException, which is reported as a
					// read/write problem.
					try {
						magatzemClaus.load(entradaFitxerMagatzem, clauMagatzem.toCharArray());
					} finally {
						entradaFitxerMagatzem.close();
					}
				} catch (FileNotFoundException e) {
					throw new RuntimeException("No s'ha pogut obrir el fitxer per al magatzem de claus.");
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException("L'algorisme necessari per obrir el magatzem de claus no existeix.");
				} catch (CertificateException e) {
					throw new RuntimeException("Hi ha hagut un problema obrint el magatzem de claus.");
				} catch (IOException e) {
					throw new RuntimeException("Hi ha hagut un problema en la lectura/escriptura del fitxer " +
							"del magatzem de claus.");
				}
			}
		} catch (KeyStoreException e) {
			throw new RuntimeException("Hi ha hagut un problema creant el magatzem de claus de la CA.");
		} catch (NoSuchProviderException e) {
			throw new RuntimeException("No existeix el proveidor demanat per crear el magatzem de claus " +
					"de la CA.");
		}
	}
	
	/**
	 * Esborra el magatzem de claus. El fitxer on esta emmagatzemat 
	 */
	public void esborrar() {
		// A null nomMagatzem marks an object already erased, so a second call does nothing. After
		// erasing, the other methods fail on the cleared fields.
		if (nomMagatzem != null) {
			File fitxerMagatzem = new File(nomMagatzem);
			if (fitxerMagatzem.exists()) {
				fitxerMagatzem.delete();
			}
			clauMagatzem = null;
			nomMagatzem = null;
			magatzemClaus = null;
		}
	}

	/**
	 * Llegeix la clau privada de la CA del magatzem de claus
	 * @param  alies L'alies de l'entrada al magatzem de claus on es troba la clau 
	 * @return La clau privada de la CA o null si no s'ha trobat l'entrada demanada
	 */
	public PrivateKey getClau(String alies) {
		try {
			// Keys are stored under the store password, so the same password recovers them. An
			// unknown alias gives null, and an entry that is not a private key fails the cast.
			return (PrivateKey) magatzemClaus.getKey(alies, clauMagatzem.toCharArray());
		} catch (UnrecoverableKeyException e) {
			throw new RuntimeException("No s'ha pogut llegir la clau privada al magatzem de claus.");
		} catch (KeyStoreException e) {
			throw new RuntimeException("Hi ha hagut un problema llegint la clau privada al magatzem " +
					"de claus.");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("L'algorisme necessari per llegir la clau privada no existeix.");
		}
	}
	
	/**
	 * Afegeix la clau privada de la CA al magatzem de claus
	 * @param alies 			L'alies de la clau privada al magatzem de claus
	 * @param clauPrivada		La clau privada de la CA
	 * @param cadenaCertificats	La cadena de certificats associada a la clau privada
	 */
	public void setClau(String alies, PrivateKey clauPrivada, X509Certificate[] cadenaCertificats) {
		try {
			// The key entry gets the store password. An alias already present is replaced.
			magatzemClaus.setKeyEntry(alies, clauPrivada, clauMagatzem.toCharArray(), cadenaCertificats);
			// Each change is made in memory and the whole store is rewritten to the file, which is
			// only opened, and so emptied, once the change has been accepted.
			FileOutputStream sortidaFitxerMagatzem = new FileOutputStream(nomMagatzem);
			try {
				magatzemClaus.store(sortidaFitxerMagatzem, clauMagatzem.toCharArray());
			} finally {
				sortidaFitxerMagatzem.close();
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException("El fitxer del magatzem de claus no existeix.");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("L'algorisme necessari per afegir la entrada al magatzem de claus no " +
					"existeix.");
		} catch (CertificateException e) {
			throw new RuntimeException("Hi ha hagut un problema amb el certificat que es vol afegir al magatzem " +
					"de claus.");
		} catch (KeyStoreException e) {
			throw new RuntimeException("Hi ha hagut un problema afegint el certificat al magatzem de claus.");
		} catch (IOException e) {
			throw new RuntimeException("Hi ha hagut un problema en la lectura/escriptura del fitxer " +
					"del magatzem de claus.");
		}
	}
	
	/**
	 * Llegeix el certificat de la CA que es troba al magatzem de claus
	 * @param alies L'alies de l'entrada al magatzem de claus on es troba el certificat 
	 * @return El certificat de la CA o null si no s'ha trobat l'entrada demanada
	 */
	public X509Certificate getCertificat(String alies) {
		try {
			// An unknown alias gives null. For a key entry, this returns the first certificate of
			// its chain.
			return (X509Certificate) magatzemClaus.getCertificate(alies);
		} catch (KeyStoreException e) {
			throw new RuntimeException("Hi ha hagut un problema llegint el certificat " +
					"al magatzem de claus.");
		}
	}
	
	/**
	 * Afegeix el certificat de la CA al magatzem de claus
	 * @param alies 		L'alies del certificat al magatzem de claus
	 * @param certificat	El certificat de la CA
	 */
	public void setCertificat(String alies, X509Certificate certificat) {
		try {
			// Fails with KeyStoreException if the alias already names a key entry instead of a
			// certificate entry. The file is opened, and so emptied, only after that.
			magatzemClaus.setCertificateEntry(alies, certificat);
			FileOutputStream sortidaFitxerMagatzem = new FileOutputStream(nomMagatzem);
			try {
				magatzemClaus.store(sortidaFitxerMagatzem, clauMagatzem.toCharArray());
			} finally {
				sortidaFitxerMagatzem.close();
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException("El fitxer del magatzem de claus no existeix.");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("L'algorisme necessari per afegir la entrada al magatzem de claus no " +
					"existeix.");
		} catch (CertificateException e) {
			throw new RuntimeException("Hi ha hagut un problema amb el certificat que es vol afegir al magatzem " +
					"de claus.");
		} catch (KeyStoreException e) {
			throw new RuntimeException("Hi ha hagut un problema afegint el certificat al magatzem de claus.");
		} catch (IOException e) {
			throw new RuntimeException("Hi ha hagut un problema en la lectura/escriptura del fitxer " +
					"del magatzem de claus.");
		}
	}
}

package uoc.tfc.ca;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Crea, modifica, esborra i obté la CRL
 */
public class LlistatCrl {
	/** Durada de la CRL*/
	private static long duracioCrl = 2592000000L;
	/** Algoritme de signatura */
	private static String algorismeSignatura = "SHA256WithRSAEncryption";
	/** Directori de la CA on s'emmagatzema el fitxer de la CRL */
	private static String directoriCrl = System.getProperty("catalina.base") + "/Fitxers_CA/Crl/";
	/** Nom del fitxer on s'emmagatzema la CRL */
	private static String nomFitxerCrl = "uocca_crl.pem";
	/** URL on es publicara la CRL */
	private String crlUrl;
	/** La CRL de la CA */
	private X509CRL crl;
	/** Numeracio de la CRL de la CA */
	private BigInteger nombreCrl = BigInteger.ONE;	
	
	/**
	 * Constructor de la classe
	 * @param nomDistingitCa 	El nom de la CA
	 * @param clauPrivadaCa		La clau privada de la CA
	 * @param certificatCa		El certificat de la CA
	 */
	public LlistatCrl(X500Principal nomDistingitCa, PrivateKey clauPrivadaCa, CertificatCa certificatCa) {
		// Si existeix el fitxer de la CRL l'importa la utilitza com a base
		File fitxerCrl = new File(directoriCrl + nomFitxerCrl);
		// With a stored CRL, its CRL number is read and reused as the number of the new CRL.
		// Without a file, numbering starts at 1.
		if (fitxerCrl.exists()) {
			try {
				PEMReader entradaFitxerCrl = new PEMReader(new FileReader(fitxerCrl));
				// This assumes the first PEM object in the file is a CRL; any other type fails the
				// cast.
				try {
					crl = (X509CRL) entradaFitxerCrl.readObject();
				} finally {
					entradaFitxerCrl.close();
				}
			} catch (FileNotFoundException e) {
				throw new RuntimeException("El fitxer per llegir la CRL no existeix.");
			} catch (IOException e) {
				throw new RuntimeException("Hi ha un problema de lectura al fitxer de la CRL.");
			}
			// Es llegeix el nombre de la CRL actual
			try {
				nombreCrl = ((DERInteger) X509ExtensionUtil.fromExtensionValue(crl.getExtensionValue(X509Extension.cRLNumber.getId()))).getPositiveValue();
			} catch (IOException e) {
				throw new RuntimeException("Hi ha hagut un problema llegint el nombre de la CRL.");
			}
		}
		// One clock reading gives thisUpdate and nextUpdate. duracioCrl is 2592000000 ms, which is
		// 30 days.
		long ara = System.currentTimeMillis();
		JcaX509v2CRLBuilder generadorCrl = new JcaX509v2CRLBuilder(nomDistingitCa, new Date(ara)); 
		generadorCrl.setNextUpdate(new Date(ara + duracioCrl));    
	
		try {
			// The identifier is taken from the CA certificate, so certificatCa must already hold
			// one.
			generadorCrl.addExtension(X509Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifierStructure(certificatCa.getCertificat()));
		} catch (CertificateParsingException e1) {
			throw new RuntimeException("Hi ha hagut un problema creant l'extensió " +
				"authorityKeyIdentifier a la CRL.");
		}
		generadorCrl.addExtension(X509Extension.cRLNumber, false, new CRLNumber(nombreCrl));        
		
		// Se recuperen de la BD els certificats que estan revocats i es afegeixen a la CRL
		// Es llegeixen els noms serie dels certificats des de la base de dades
		// Es recuperen els certificats corresponents a partir dels noms serie
		String consultaSql = "SELECT nombreserie FROM certificat WHERE datarevocacio IS NOT NULL";
		// A factory for the "UOC-CA" unit is created on each construction and closed once the
		// entries are read.
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			Query consulta = em.createNativeQuery(consultaSql);
			Iterator<?> iterador = consulta.getResultList().iterator();
			List<Certificat> certificats = new ArrayList<Certificat>();		
			while (iterador.hasNext()) {
				// The serial goes through toString, so a numeric or text column both become a
				// BigInteger.
				BigInteger serie = new BigInteger(iterador.next().toString());
				// find gives null for a serial with no entity. The loop below then fails, and the
				// catch turns that into the rollback.
				certificats.add(em.find(Certificat.class, serie));
			}
			for (Certificat certificat : certificats) {
				// Each entry carries the revocation date, the reason code and the invalidity date
				// stored for that certificate.
				generadorCrl.addCRLEntry(certificat.getNombreSerie(), certificat.getDataRevocacio(), 
					certificat.getRaons(), certificat.getDataInvalidesa());
			}
			// The transaction only reads, and commit just ends it.
			transaccio.commit();
		} catch (Exception e) {
			// Any failure, from the query or from addCRLEntry, is reported with one message and
			// without its cause.
			transaccio.rollback();
			throw new RuntimeException("No s'han pogut llegir el certificats revocats de la base " +
				"de dades de la CA.");
		} finally {
			em.close();
			emf.close();
		}
		
		try {
			// Creacio de la CRL
			ContentSigner signantContingut = new JcaContentSignerBuilder(algorismeSignatura).setProvider("BC").build(clauPrivadaCa);
			// The CRL is signed with the CA private key, which has to match the certificate used
			// for the authority key identifier.
			crl = new JcaX509CRLConverter().setProvider("BC").getCRL(generadorCrl.build(signantContingut));

		} catch (OperatorCreationException e) {
			throw new RuntimeException("Hi ha hagut un problema creant l'operador per l'encriptació " +
				"de la CRL de la CA.");
		} catch (CRLException e) {
			throw new RuntimeException("Hi ha hagut un problema en la creació de la CRL de la CA.");
		}
	}

	/**
	 * Retorna la URL on està publicada la CRL
	 * @return La URL
	 */
	public String getCrlUrl() {
		// Null until publicar has written the file.
		return crlUrl;
	}
	
	/**
	 * Emmagatzema i publica la CRL que només conté els certificats revocats.
	 * El fitxer es escrit al disc
	 */
	public void publicar(String url) {
		File directori = new File(directoriCrl);
		if (!directori.exists()) {
			directori.mkdirs();
		}
		// This is the same file the constructor reads, so a published CRL becomes the base of the
		// next one.
		File fitxerCrl = new File(directoriCrl + nomFitxerCrl);
		try {
			PEMWriter sortidaFitxerCrl = new PEMWriter(new FileWriter(fitxerCrl));
			sortidaFitxerCrl.writeObject(crl);
			sortidaFitxerCrl.close();
			// The URL is recorded only after the file is written and closed.
			crlUrl = url;
		} catch (FileNotFoundException e) {
			throw new RuntimeException("El fitxer per guardar la CRL no existeix.");
		} catch (IOException e) {
			throw new RuntimeException("Hi ha un problema d'escriptura al fitxer de la CRL.");
		}
	}
	
	
	/**
	 * Esborra el fitxer que conte la CRL amb certificats revocats
	 */
	public void esborrar() {
		// Es esborra el fitxer que conte la CRL
		File fitxerCrl = new File(directoriCrl + nomFitxerCrl);
		if (fitxerCrl.exists()) {
			fitxerCrl.delete();
		}
		// Once the file is gone, the next LlistatCrl starts its numbering at 1 again.
		crl = null;
		nombreCrl = BigInteger.ONE;
	}
	
	/**
	 * Envia la CRL quer conté la CRL amb certificats revocats
	 * @return El que conte el fitxer amb la CRL o null en cas de que no existeix
	 */
	public FileInputStream enviar() {
		// Null when nothing was published or after esborrar. A returned stream must be closed by
		// the caller.
		FileInputStream sortidaFitxerCrl = null;
		File fitxerCrl = new File(directoriCrl + nomFitxerCrl);
		if (fitxerCrl.exists()) {
			try {
				sortidaFitxerCrl = new FileInputStream(fitxerCrl);
			} catch (FileNotFoundException e) {
				throw new RuntimeException("El fitxer de la CRL no existeix.");
			}
		}
		return sortidaFitxerCrl;
	}
}

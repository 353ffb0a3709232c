package uoc.tfc.ca;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.ldap.Rdn;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.TemporalType;
import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.eclipse.persistence.config.QueryHints;

/**
 * <b>Autoritat de certificació.</b><br/><br/>
 * Classe genèrica que modelitza una autoritat de certificació permetent gestionar certificats
 * i administradors de la CA.
 * 
 */

public class AutoritatCertificacio implements HttpSessionBindingListener {
	
	private static String nomMagatzemDefecte = "MagatzemCA";
	private static String clauMagatzemDefecte = System.getProperty("uocca.clauMagatzem", "ClauCA");
	private static String nomAdministradorDefecte = "administrador";
	private static String contrasenyaAdministradorDefecte = System.getProperty("uocca.contrasenyaAdministrador", "contrasenya");
	private static X500Principal nomDistingitCa = new X500Principal("CN=UOC_CA, OU=TFC, O=UOC, L=Barcelona, ST=Barcelona, C=ES");
	private static String aliasClauCa = "clau_privada_ca";
	private static String aliasCertificatCa = "certificat_ca";
	private static long dataMaximaCertificats = 4102444800000L;	// 1-1-2100
	private MagatzemClaus magatzemCa;
	private Administrador administradorCa;
	private PublicKey clauPublicaCa;
	private PrivateKey clauPrivadaCa;
	private CertificatCa certificatCa;
	private LlistatCrl crlCa;
	
	/**
	 * Constructor
	 */
    public AutoritatCertificacio() {
		Administrador administradorDefecte = new Administrador(nomAdministradorDefecte, contrasenyaAdministradorDefecte, true, null);
		// Guardem en cas que sigui la primera execució l'administrador per defecte a la base de dades
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			if (em.find(Administrador.class, administradorDefecte.getUsuari()) == null) {
				em.persist(administradorDefecte);
			}
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("No s'ha pogut guardar l'administrador per defecte a la base de dades de la CA.");
		} finally {
			em.close();
			emf.close();
		}
    }
    
	/**
	 * Inicialització de l'autoritat de certificació i esborrat de la base de dades.
	 */
    public void inicialitzacio() {
		postaMarxa(null, null, null);		// Inicialització de l'autoritat
		if (magatzemCa != null) {
			magatzemCa.esborrar();			// Esborrem el magatzem de claus
			magatzemCa = null;
		}
		clauPrivadaCa = null;
		clauPublicaCa = null;
		certificatCa = null;
		// Esborrem els administradors existents a la base de dades
		String comandaSql = "DELETE FROM administrador";
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			em.createNativeQuery(comandaSql).executeUpdate();
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("No s'ha pogut esborrar la base de dades d'administradors de la CA."); 
		} finally {
			em.close();
			emf.close();
		}
		administradorCa = null;
		// Esborrem els certificats existents a la base de dades
		comandaSql = "DELETE FROM certificat";
		emf = Persistence.createEntityManagerFactory("UOC-CA");
		em = emf.createEntityManager();
		transaccio = em.getTransaction();
		transaccio.begin();
		try {
			em.createNativeQuery(comandaSql).executeUpdate();
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("No s'ha pogut esborrar la base de dades de certificats de la CA."); 
		} finally {
			em.close();
			emf.close();
		}
		if (crlCa != null) {
			crlCa.esborrar();
			crlCa = null;
		}
		// Afegim un administrador per defecte
		administradorCa = new Administrador(nomAdministradorDefecte, contrasenyaAdministradorDefecte, true, null);
		emf = Persistence.createEntityManagerFactory("UOC-CA");
		em = emf.createEntityManager();
		transaccio = em.getTransaction();
		transaccio.begin();
		try {
			if (em.find(Administrador.class, administradorCa.getUsuari()) == null) {
				em.persist(administradorCa);
			}
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("No s'ha pogut guardar l'administrador per defecte a la base de dades de la CA.");
		} finally {
			em.close();
			emf.close();
		}
    }
    
	/**
	 * Posa en marxa l'autoritat de certificació i crea el magatzem de claus, les claus i el certificat, o bé en cas
	 * de no ser la primera execució carrega el magatzem i les claus i el certificat de l'autoritat de certificació.
	 * @param nomMagatzem Nom del magatzem on es guarden les claus i el certificat
	 * @param clauMagatzem Clau d'accés al magatzem
	 * @param url URL del servidor on es publica el fitxer CRL
	 */
    public void postaMarxa(String nomMagatzem, String clauMagatzem, String url) {
		if (nomMagatzem == null) nomMagatzem = nomMagatzemDefecte;
		if (clauMagatzem == null) clauMagatzem = clauMagatzemDefecte;
		magatzemCa = new MagatzemClaus(nomMagatzem, clauMagatzem);		// Obrim o creem el magatzem de claus
		if (magatzemCa.getClau(aliasClauCa) != null) {
			clauPrivadaCa = magatzemCa.getClau(aliasClauCa);
			certificatCa = new CertificatCa();
			certificatCa.setCertificat(magatzemCa.getCertificat(aliasCertificatCa));
			clauPublicaCa = certificatCa.getCertificat().getPublicKey();
		} else {		// Primera execució
			ParellClaus clausCa = new ParellClaus();
			clauPrivadaCa = clausCa.getPrivada();
			clauPublicaCa = clausCa.getPublica();
			certificatCa = new CertificatCa(clauPublicaCa, clauPrivadaCa, nomDistingitCa);
			X509Certificate[] cadenaCertificats = new X509Certificate[1];
			cadenaCertificats[0] = certificatCa.getCertificat();
			// Emmagatzemem les claus i el certificat al magatzem
			magatzemCa.setClau(aliasClauCa, clauPrivadaCa, cadenaCertificats);
			magatzemCa.setCertificat(aliasCertificatCa, certificatCa.getCertificat());
		}
		crlCa = new LlistatCrl(nomDistingitCa, clauPrivadaCa, certificatCa);
		if (url != null) {
			crlCa.publicar(url);
		}
    }
    
	/**
	 * Crea una llista amb els certificats que compleixen els criteris de cerca passats com a paràmetres.
	 * @param nombreSerie Nombre de sèrie de certificat
	 * @param noAbans Data d'inici de validesa mínima
	 * @param noDespres Data de caducitat màxima
	 * @param revocat Revocació ja realitzada
	 * @param pendentRevocacio Revocació pendent de realitzar-se
	 * @param pendentReactivacio Reactivació pendent de realitzar-se
	 * @param propietari Nom del propietari del certificat
	 * @param correu Adreça de correu electrònic del propietari del certificat
	 * @return Una llista de certificats
	 */
    public List<Certificat> llistatCertificats(BigInteger nombreSerie, Date noAbans, Date noDespres, boolean revocat, boolean pendentRevocacio, boolean pendentReactivacio, String propietari, String correu) {
		List<Certificat> certificats = new ArrayList<Certificat>();
		List<Certificat> certificatsFiltrats = new ArrayList<Certificat>();
		String comandaSql = "SELECT nombreserie FROM certificat WHERE nombreserie >= ?1 AND nombreserie <= ?2 AND novalidabans >= ?3 AND novaliddespres <= ?4";
		if (revocat) {
			comandaSql += " AND datarevocacio IS NOT NULL";
		}
		if (pendentRevocacio) {
			comandaSql += " AND pendentrevocacio = 1";
		}
		if (pendentReactivacio) {
			comandaSql += " AND pendentreactivacio = 1";
		}
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			Query consulta = em.createNativeQuery(comandaSql);
			if (nombreSerie == null) {
				consulta.setParameter(1, 0);
				consulta.setParameter(2, Long.MAX_VALUE);
			} else {
				consulta.setParameter(1, nombreSerie);
				consulta.setParameter(2, nombreSerie);
			}
			if (noAbans == null) {
				consulta.setParameter(3, new Date(0), TemporalType.DATE);
			} else {
				consulta.setParameter(3, noAbans, TemporalType.DATE);
			}
			if (noDespres == null) {
				consulta.setParameter(4, new Date(dataMaximaCertificats), TemporalType.DATE);
			} else {
				consulta.setParameter(4, noDespres, TemporalType.DATE);
			}
			if (pendentRevocacio) {
				consulta.setParameter(5, 1);
			} else {
				consulta.setParameter(5, 0);
			}
			if (pendentReactivacio) {
				consulta.setParameter(6, 1);
			} else {
				consulta.setParameter(6, 0);
			}
			Iterator<?> iterador = consulta.getResultList().iterator();
			while (iterador.hasNext()) {
				BigInteger serie = new BigInteger(iterador.next().toString());
				certificats.add(em.find(Certificat.class, serie));
			}
			// Comprovem que els certificats compleixen les condicions de propietari i correu que siguin buides o que 
			// contenen en algun substring les lletres passades en els paràmetres.
			for (Certificat certificat : certificats) {
				if ((propietari.equals("") && correu.equals("")) || 
						(!propietari.equals("") && certificat.getPropietari().toString().matches("(?i).*" + Pattern.quote(propietari) + ".*")) || 
						(!correu.equals("") && certificat.getNomAlternatiuPropietari() != null && certificat.getNomAlternatiuPropietari().toString().matches("(?i).*" + Pattern.quote(correu) + ".*"))) {
					certificatsFiltrats.add(certificat);
				}
			}
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("Hi ha hagut un problema cercant el certificat a la base de dades de la CA.");
		} finally {
			em.close();
			emf.close();
		}
		return certificatsFiltrats;
    }

	/**
	 * Revoca el certificat que conté el nombre de série passat com a paràmetre.
	 * @param nombreSerie Nombre de sèrie de certificat
	 * @param raons Motiu de la revocació del certificat
	 * @param dataInvalidesa Data d'invalidesa del certificat
	 * @return True si s'ha pogut realitzar la revocació o false en cas contrari
	 */
    public boolean revocacioCertificat(BigInteger nombreSerie, int raons, Date dataInvalidesa) {
		boolean revocacioCorrecte = false; 
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			Certificat certificatUsuari = em.find(Certificat.class, nombreSerie);
			// Cerquem el certificat i el marquem com a revocat a la base de dades
			if (certificatUsuari == null || certificatUsuari.getDataRevocacio() != null) throw new Exception();
			certificatUsuari.revocar(raons, dataInvalidesa);
			em.flush();
			revocacioCorrecte = true;
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
		} 
		em.close();
		emf.close();
		return revocacioCorrecte;
    }
    
	/**
	 * Reactiva el certificat que conté el nombre de série passat com a paràmetre.
	 * @param nombreSerie Nombre de sèrie de certificat
	 * @return True si s'ha pogut realitzar la reactivació o false en cas contrari
	 */
    public boolean reactivacioCertificat(BigInteger nombreSerie) {
		boolean reactivacioCorrecte = false; 
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			Certificat certificatUsuari = em.find(Certificat.class, nombreSerie);
			// Cerquem el certificat i el marquem com a reactivat a la base de dades
			if (certificatUsuari == null || certificatUsuari.getDataRevocacio() == null) throw new Exception();
			certificatUsuari.reactivar();
			em.flush();
			reactivacioCorrecte = true;
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
		} 
		em.close();
		emf.close();
		return reactivacioCorrecte;
    }
    
	/**
	 * Crea la llista de certificats revocats i la publica al servidor especificat
	 * @param url URL del servidor on es guarden el fitxer CRL
	 */
	public void publicarCrl(String url) {
		crlCa = new LlistatCrl(nomDistingitCa, clauPrivadaCa, certificatCa);
		crlCa.publicar(url);
	}
	
	/**
	 * Crea una llista dels administradors actuals de la CA.
	 * @return Una llista d'administradors
	 */
	public List<Administrador> llistatAdministrador() {
		List<Administrador> administradors = new ArrayList<Administrador>();
		String comandaSql = "SELECT usuari FROM administrador";
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			Query consulta = em.createNativeQuery(comandaSql);
			List<?> resultats = consulta.getResultList();
			for (Object usuari : resultats) {
				administradors.add(em.find(Administrador.class, usuari));
			}
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("Hi ha hagut un problema cercant els administradors a la base de dades de la CA.");
		} finally {
			em.close();
			emf.close();
		}
		return administradors;
	}
	
	/**
	 * Afegeix un nou administrador.
	 * @param usuari Username de l'administrador
	 * @param contrasenya Password de l'administrador
	 * @param esSuperAdministrador Bit del rol de l'administrador
	 * @param nombreSerieCertificat Nombre de sèrie del certificat associat a l'administrador
	 * @return Un enter indicant si la creació ha tingut èxit o un error en cas contrari
	 */
	public int afegirAdministrador(String usuari, String contrasenya, boolean esSuperAdministrador, BigInteger nombreSerieCertificat) {
		int error = 0;			// 0 = No hi ha error, 1 = L'usuari ja existeix, 2 = La sèrie del certificat no correspon a cap certificat vàlid de la CA
		Certificat certificat = null;
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			if (nombreSerieCertificat != null) {
				certificat = em.find(Certificat.class, nombreSerieCertificat);
			}
			if (certificat == null && nombreSerieCertificat != null) {
				error = 2;
			} else {
				Administrador nouAdministrador = new Administrador(usuari, contrasenya, esSuperAdministrador, certificat);
				Administrador administradorExistent = em.find(Administrador.class, usuari);
				if (administradorExistent != null) {
					error = 1;
				} else {
					em.persist(nouAdministrador);
				}
			}
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("Hi ha hagut un problema afegint el nou usuari administrador.");
		} finally {
			em.close();
			emf.close();
		}
		return error;
	}

	/**
	 * Esborra un administrador de la base de dades.
	 * @param usuari Username de l'administrador
	 * @param contrasenya Password de l'administrador
	 * @return Un enter indicant si l'esborrat ha tingut èxit o un error en cas contrari
	 */
	public int esborrarAdministrador(String usuari, String contrasenya) {
		int error = 0;			// 0 = No hi ha error
								// 1 = Intent d'esborrar l'administrador que s'està utilitzant
								// 2 = No existeix l'usuari
								// 3 = La contrasenya és erronea
		if (usuari.equals(administradorCa.getUsuari())) {
			error = 1;
		} else {
			EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
			EntityManager em = emf.createEntityManager();
			EntityTransaction transaccio = em.getTransaction();
			transaccio.begin();
			try {
				Administrador administradorExistent = em.find(Administrador.class, usuari);
				if (administradorExistent == null) {
					error = 2;
				} else if (administradorExistent.esContrasenya(contrasenya)) {
					em.remove(administradorExistent);
				} else {
					error = 3;
				}
				transaccio.commit();
			} catch (Exception e) {
				transaccio.rollback();
				throw new RuntimeException("Hi ha hagut un problema esborrant un usuari administrador de la base de dades.");
			} finally {
				em.close();
				emf.close();
			}
		}
		return error;
	}
	
	/**
	 * Crea un nou certificat i el guarda a la base de dades de certificats emesos.
	 * @param nomUsuari Nom o propietari del nou certificat
	 * @param departament Nom del departament de l'emissor o de la destinació
	 * @param organitzacio Nom de la organtizació de l'emissor o de la destinació
	 * @param pais Nom del país de l'emissor o de la destinació
	 * @param provincia Nom de la província de l'emissor o de la destinació
	 * @param ciutat Nom de la ciutat de l'emissor o de la destinació
	 * @param adrecaCorreu Adreça de correu del propietari del certificat
	 * @param usuari Nom d'usuari del certificat
	 * @param contrasenya Password del magatzem de claus en format PKCS12 que contindrà el certificat
	 * @return Un fitxer en format binari amb el magatzem de claus amb les claus i el certificat
	 */
	public ByteArrayOutputStream certificatUsuari(String nomUsuari, String departament, String organitzacio, String pais, String provincia, String ciutat, String adrecaCorreu, String usuari, String contrasenya) {
		String nom = "CN=" + Rdn.escapeValue(nomUsuari);
		if (departament != null && departament.length() > 0) {
			nom += ", OU=" + Rdn.escapeValue(departament);
		}
		if (organitzacio != null && organitzacio.length() > 0) {
			nom += ", O=" + Rdn.escapeValue(organitzacio);
		}
		nom += ", C=" + Rdn.escapeValue(pais);
		if (provincia != null && provincia.length() > 0) {
			nom += ", ST=" + Rdn.escapeValue(provincia);
		}
		if (ciutat != null && ciutat.length() > 0) {
			nom += ", L=" + Rdn.escapeValue(ciutat);
		}
		X500Principal nomDistingitUsuari = new X500Principal(nom);
		ParellClaus clausUsuari = new ParellClaus();
		Certificat certificatUsuari = new Certificat(clausUsuari.getPublica(), clauPrivadaCa, nomDistingitCa, nomDistingitUsuari, adrecaCorreu, certificatCa.getCertificat(), crlCa.getCrlUrl());
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			em.persist(certificatUsuari);
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("No s'ha pogut guardar el certificat a la base de dades de la CA."); 
		} finally {
			em.close();
			emf.close();
		}
		X509Certificate[] cadenaCertificats = new X509Certificate[2];
		cadenaCertificats[1] = magatzemCa.getCertificat(aliasCertificatCa);
		cadenaCertificats[0] = certificatUsuari.getCertificat();
		FitxerPkcs12 pkcs12Usuari = new FitxerPkcs12(usuari, contrasenya, clausUsuari.getPrivada(), cadenaCertificats);
		return pkcs12Usuari.enviar();
	}
	
	/**
	 * Crea un nou certificat a partir d'un CSR i torna el certificat en un fitxer PEM.
	 * @param peticioCertificacio CSR de certificació de l'usuari
	 * @return Un fitxer en format binari amb el certificat 
	 */
	public FileInputStream certificatUsuari(PKCS10CertificationRequest peticioCertificacio) {
		Certificat certificatUsuari = null;
		if (peticioCertificacio != null) {
			certificatUsuari = new Certificat(peticioCertificacio, clauPrivadaCa, nomDistingitCa, certificatCa.getCertificat(), crlCa.getCrlUrl());
		}
		if (certificatUsuari != null) {
			EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
			EntityManager em = emf.createEntityManager();
			EntityTransaction transaccio = em.getTransaction();
			transaccio.begin();
			try {
				em.persist(certificatUsuari);
				transaccio.commit();
			} catch (Exception e) {
				transaccio.rollback();
				throw new RuntimeException("No s'ha pogut guardar el certificat a la base de dades de la CA."); 
			} finally {
				em.close();
				emf.close();
			}
			return certificatUsuari.aFitxerPEM(); 
		} else {
			return null;
		}	
	}
	
	/**
	 * Crea un nou certificat a partir d'un certificat extern validat i torna el certificat en un fitxer PEM.
	 * @param certificat Certificat de l'usuari
	 * @return Un fitxer en format binari amb el certificat 
	 */
	public FileInputStream certificatUsuari(X509Certificate certificat) {
		if (certificat != null) {
			Certificat certificatUsuari = new Certificat(certificat, clauPrivadaCa, nomDistingitCa, certificatCa.getCertificat(), crlCa.getCrlUrl());
			EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
			EntityManager em = emf.createEntityManager();
			EntityTransaction transaccio = em.getTransaction();
			transaccio.begin();
			try {
				em.persist(certificatUsuari);
				transaccio.commit();
			} catch (Exception e) {
				transaccio.rollback();
				throw new RuntimeException("No s'ha pogut guardar el certificat a la base de dades de la CA."); 
			} finally {
				em.close();
				emf.close();
			}
			return certificatUsuari.aFitxerPEM(); 
		} else {
			return null;
		}	
	}
	
	/**
	 * Actualitza el certificat amb noves dates de validesa i proporciona el certificat actualitzat en format PEM.
	 * @return Un fitxer en format binari amb el certificat actualitzat 
	 */
	public FileInputStream renovacioCertificat(Certificat certificat) {
		FileInputStream fitxerUsuari = null;
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			certificat.actualitzar();
			em.merge(certificat);
			fitxerUsuari = certificat.aFitxerPEM();
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("El certificat no esta a la base de dades de la CA."); 
		} finally {
			em.close();
			emf.close();
		}
		return fitxerUsuari;
	}

	/**
	 * Actualitza el certificat amb la sol·licitud de revocació feta per l'usuari.
	 * @param certificat Certificat de l'usuari que s'ha de marcar 
	 * @param comentari Comentari per l'administrador explicant el motiu de la revocació
	 * @return true si s'ha realitzat l'operació o false en cas contrari
	 */
	public boolean sollicitarRevocacio(Certificat certificat, String comentari) {
		boolean revocacioCorrecte = false;
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			certificat.setPendentRevocacio(true);
			certificat.setComentariRevocacio(comentari);
			em.merge(certificat);
			revocacioCorrecte = true;
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("El certificat no esta a la base de dades de la CA.");
		} finally {
			em.close();
			emf.close();
		}
		return revocacioCorrecte;
	}
	
	/**
	 * Actualitza el certificat amb la sol·licitud de reactivació feta per l'usuari.
	 * @param certificat Certificat de l'usuari que s'ha de marcar 
	 * @param comentari Comentari per l'administrador explicant el motiu de la reactivació
	 * @return true si s'ha realitzat l'operació o false en cas contrari
	 */
	public boolean sollicitarReactivacio(Certificat certificat, String comentari) {
		boolean reactivacioCorrecte = false;
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			certificat.setPendentReactivacio(true);
			certificat.setComentariReactivacio(comentari);
			em.merge(certificat);
			reactivacioCorrecte = true;
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("El certificat no esta a la base de dades de la CA."); 
		} finally {
			em.close();
			emf.close();
		}
		return reactivacioCorrecte;
	}	
    
	/**
	 * Cerca un administrador a la base de dades local de certificats.
	 * @param usuari Nom de l'administrador
	 * @param certificat Certificat de l'administrador (opcional)
	 * @return Un administrador
	 */
    public Administrador cercarAdministrador(String usuari, Certificat certificat) {
		Administrador administrador = null;
		String comandaSql = "SELECT usuari FROM administrador WHERE certificat_nombreserie = :serie";
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			if (usuari == null) {
				Query consulta = em.createNativeQuery(comandaSql);
				consulta.setHint(QueryHints.PARAMETER_DELIMITER, ":");
				consulta.setParameter("serie", certificat.getNombreSerie());
				List<?> resultats = consulta.getResultList();
				if (!resultats.isEmpty()) usuari = resultats.get(0).toString();
			}
			if (usuari != null) administrador = em.find(Administrador.class, usuari);
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
			throw new RuntimeException("Hi ha hagut un problema cercant l'usuari administrador a la base de dades de la CA."); 
		} finally {
			em.close();
			emf.close();
		}
		return administrador;
    }

    /**
     * Cerca un certificat amb el mateix nombre de sèrie a la base de dades de certificats de la CA.
     * @param certificatUsuari Certificat a cercar
     * @return El certificat complet si l'ha trobat o nul en cas contrari
     */
    public Certificat cercarCertificat(Certificat certificatUsuari) {
		Certificat certificat = null;
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("UOC-CA");
		EntityManager em = emf.createEntityManager();
		EntityTransaction transaccio = em.getTransaction();
		transaccio.begin();
		try {
			BigInteger nombreSerie = certificatUsuari.getNombreSerie();
			certificat = em.find(Certificat.class, nombreSerie);
			certificat.setCertificat(certificatUsuari.getCertificat());
			transaccio.commit();
		} catch (Exception e) {
			transaccio.rollback();
		} 
		em.close();
		emf.close();
		return certificat;
    }
    
    /**
     * Torna l'administrador actual
     * @return Un administrador
     */
    public Administrador getAdministrador() {
		return administradorCa;
	}
    
    /**
     * Selecciona un administrador nou
     * @param administradorCa Instància de l'administrador
     */
	public void setAdministrador(Administrador administradorCa) {
		this.administradorCa = administradorCa;
	}

	/**
	 * Torna el nom distingit de la CA
	 * @return Nom distingit en format X500Principal
	 */
	public X500Principal getNomDistingitCa() {
		return nomDistingitCa;
	}

	/**
	 * Torna la clau pública de la CA
	 * @return Clau pública
	 */
	public PublicKey getClauPublicaCa() {
		return clauPublicaCa;
	}
	
	/**
	 * Torna el certificat de la CA
	 * @return Certificat de la CA
	 */
	public CertificatCa getCertificatCa() {
		return certificatCa;
	}

	/**
	 * Torna la llista de certificats revocats de la CA
	 * @return Llistat de certificats revocats de la CA
	 */
	public LlistatCrl getCrlCa() {
		return crlCa;
	}
	
	/**
	 * Comprova si el magatzem de claus de la CA existeix o no
	 * @return true en cas de no existir o false en cas de trobar-se
	 */
    public Boolean esAturada() {
		if (magatzemCa == null) return true;
		return false;
	}
    

    /* Mètodes de la interfície HttpSessionBindingListener */
    
    public void valueBound(HttpSessionBindingEvent event) { }

    public void valueUnbound(HttpSessionBindingEvent event) { 
        administradorCa = null;
    }  
}

package uoc.tfc.ca;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Certificat X.509 d'un usuari emès per l'autoritat certificadora.
 */
@Entity
public class Certificat {

	/** La durada per defecte del certificat de l'usuari. */
	private static long duracioCertificatUsuari = 31536000000L;

	/** El key usage de la clau publica del certificat de l'usuari per defecte. */
	private static int usClauUsuari = KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment
			| KeyUsage.keyAgreement;

	/** El key usage de la clau pública additional del certificat de l'usuari. */
	private static KeyPurposeId usEstesClauUsuari = KeyPurposeId.id_kp_serverAuth;

	/** Parelles d'OID i nom dels algorismes de signatura RSA. */
	private static String[] algorismes = new String[] { PKCSObjectIdentifiers.rsaEncryption.getId(), "NONEwithRSA",
			PKCSObjectIdentifiers.md2WithRSAEncryption.getId(), "MD2withRSA", PKCSObjectIdentifiers.md4WithRSAEncryption.getId(), "MD4withRSA",
			PKCSObjectIdentifiers.md5WithRSAEncryption.getId(), "MD5withRSA", PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(),
			"SHA1withRSA", PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "SHA256withRSA",
			PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(), "SHA384withRSA",
			PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), "SHA512withRSA",
			PKCSObjectIdentifiers.sha224WithRSAEncryption.getId(), "SHA224withRSA" };

	/** El prefix del nom dels fitxers del certificat. */
	private static String nomFitxer = "certificat.pem";

	/** El directori on es guarden els fitxers generats pel certificat. */
	private static String directoriFitxer = System.getProperty("catalina.base") + "/Fitxers_CA/Certificats/";

	/** El certificat de l'usuari codificat en format estàndard X.509. */
	@Transient
	private X509Certificate certificat;

	/** La versió del certificat codificat en format estàndard X.509. */
	@Column(nullable = false)
	private int versio;

	/** El número de sèrie del certificat codificat en format estàndard X.509. */
	@Id
	@Column(nullable = false)
	private BigInteger nombreSerie;

	/** L'identificador de l'autoritat certificadora. */
	@Column(nullable = false)
	private X500Principal emissor;

	/**
	 * La data a partir de la qual el certificat de l'usuari és vàlid codificat
	 * en format estàndard X.509.
	 */
	@Column(nullable = false)
	@Temporal(TemporalType.DATE)
	private Date noValidAbans;

	/**
	 * La data a partir de la qual el certificat de l'usuari no és vàlid
	 * codificat en format estàndard X.509.
	 */
	@Column(nullable = false)
	@Temporal(TemporalType.DATE)
	private Date noValidDespres;

	/** L'identificador de l'usuari del certificat. */
	@Column(nullable = false)
	private X500Principal propietari;

	/**
	 * L'algorisme de signatura per defecte del certificat. Té el format
	 * algorismHash with algorismeXifratAsimetric. Per exemple "SHA256with
	 * RSAEncryption".
	 */
	@Column(nullable = false)
	private String algorismeSignatura = "SHA256WithRSAEncryption";

	/**
	 * El resum de la signatura del certificat de l'usuari codificada en format
	 * estàndard X.509.
	 */
	@Column(nullable = false)
	private byte[] signatura;

	/**
	 * Les diferents dades utilitzades per identificar el propietari del
	 * certificat.
	 */
	private Collection<List<?>> nomAlternatiuPropietari;

	/** L'identificador de la clau del certificat de l'emissor. */
	private byte[] identificadorClauEmissor;

	/** L'identificador de la clau del certificat del propietari. */
	private byte[] identificadorClauPropietari;

	/** La data en què s'ha revocat el certificat. */
	@Temporal(TemporalType.DATE)
	private Date dataRevocacio;

	/** El motiu pel qual s'ha revocat el certificat. */
	private int raons;

	/** La data a partir de la qual el certificat es considera invàlid. */
	@Temporal(TemporalType.DATE)
	private Date dataInvalidesa;

	/** Determina si el certificat s'està revocant. */
	private boolean pendentRevocacio;

	/** Comentari de l'administrador de CA en la revocació. */
	private String comentariRevocacio;

	/** Determina si el certificat s'està reactivant. */
	private boolean pendentReactivacio;

	/** Comentari de l'administrador de CA en la reactivació. */
	private String comentariReactivacio;

	/**
	 * Constructor per defecte obligatori per JPA.
	 */
	public Certificat() {

	}

	/**
	 * Creador del certificat a partir de la clau pública d'un usuari.
	 * 
	 * @param clauPublica
	 *            : la clau pública de l'usuari
	 * @param clauPrivadaCa
	 *            : la clau privada de l'autoritat certificadora
	 * @param nouEmissor
	 *            : l'emissor del certificat de l'usuari
	 * @param nouPropietari
	 *            : el propietari del certificat de l'usuari
	 * @param adrecaCorreu
	 *            : el correu electrònic de l'usuari
	 * @param certificatCa
	 *            : el certificat de l'autoritat certifcadora
	 * @param urlCrl
	 *            : adreça del servidor on es guarda la CRL
	 */
	public Certificat(PublicKey clauPublica, PrivateKey clauPrivadaCa, X500Principal nouEmissor,
			X500Principal nouPropietari, String adrecaCorreu, X509Certificate certificatCa, String urlCrl) {

		// Les dades del certificat.
		versio = 3;
		// The serial is the current time in milliseconds and is also the entity @Id, so it is
		// unique only while no two certificates are issued in the same millisecond.
		nombreSerie = BigInteger.valueOf(System.currentTimeMillis());
		emissor = nouEmissor;
		// The clock is read again here, so noValidAbans can be a millisecond or so later than the
		// instant encoded in the serial.
		long ara = System.currentTimeMillis();
		// @Temporal(DATE) keeps only the day in the stored column, while the signed certificate
		// carries the full instant taken from this value.
		noValidAbans = new java.sql.Date(ara);
		// duracioCertificatUsuari is 31,536,000,000 ms, which is 365 days; for example, ara = 0
		// gives noValidDespres = 31,536,000,000.
		noValidDespres = new java.sql.Date(ara + duracioCertificatUsuari);
		propietari = nouPropietari;

		JcaX509v3CertificateBuilder generadorCertificat = new JcaX509v3CertificateBuilder(emissor, nombreSerie,
				noValidAbans, noValidDespres, propietari, clauPublica);

		// S'afegeixen les extensions del certificat.
		// Autoritat certificadora (CA)
		try {
			// The authority key identifier is derived from the CA certificate, so certificatCa
			// must belong to the same key pair as clauPrivadaCa for chains to match.
			generadorCertificat.addExtension(X509Extension.authorityKeyIdentifier, false,
					new AuthorityKeyIdentifierStructure(certificatCa));
		} catch (CertificateParsingException e) {
			throw new RuntimeException(
					"Hi ha hagut un problema creant l'extensió authorityKeyIdentifier al certificat de l'usuari.");
		}
		// Clau de l'usuari
		try {
			// The subject key identifier is computed from the user key that goes into the
			// certificate.
			generadorCertificat.addExtension(X509Extension.subjectKeyIdentifier, false,
					new SubjectKeyIdentifierStructure(clauPublica));
		} catch (InvalidKeyException e) {
			throw new RuntimeException(
					"Hi ha hagut un problema creant l'extensió subjectKeyIdentifier al certificat de l'usuari.");
		}
		// Indica que el subject no obté un certificat d'entitat (CA).
		generadorCertificat.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(false));
		// Us del certificat estàndard.
		generadorCertificat.addExtension(X509Extension.keyUsage, true, new KeyUsage(usClauUsuari));
		// Us del certificat additional.
		generadorCertificat.addExtension(X509Extension.extendedKeyUsage, true, new ExtendedKeyUsage(usEstesClauUsuari));
		// Nom alternatiu del subject, el correu.
		generadorCertificat.addExtension(X509Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.rfc822Name, adrecaCorreu)));
		// Adreça i punts de distribució de la CRL.
		DistributionPoint[] puntsDistribucioCrl = new DistributionPoint[1];
		// The CRL distribution point carries the URL as a URI name and names nouEmissor as the CRL
		// issuer.
		DistributionPointName nomPuntDistribucio = new DistributionPointName(new GeneralNames(new GeneralName(
				GeneralName.uniformResourceIdentifier, urlCrl)));
		// The issuer is written through its string form as a directory name, so this string must
		// parse as an X.500 name.
		GeneralNames nomEmissorCrl = new GeneralNames(new GeneralName(GeneralName.directoryName, nouEmissor.toString()));

		// The reasons field is left out (null), so the point covers every revocation reason.
		puntsDistribucioCrl[0] = new DistributionPoint(nomPuntDistribucio, null, nomEmissorCrl);

		generadorCertificat.addExtension(X509Extension.cRLDistributionPoints, false, new CRLDistPoint(puntsDistribucioCrl));

		// Signant el certificat.
		try {
			// In this constructor the field still holds its initial default, so the CA always
			// signs with that algorithm.
			ContentSigner signantContingut = new JcaContentSignerBuilder(algorismeSignatura).setProvider(
					BouncyCastleProvider.PROVIDER_NAME).build(clauPrivadaCa);
			// The builder output is converted to a JCA X509Certificate through the Bouncy Castle
			// provider, which must be registered.
			certificat = new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
					.getCertificate(generadorCertificat.build(signantContingut));

			signatura = certificat.getSignature();
			// This holds the rfc822 e-mail name added above, in the list form that the JCA uses.
			nomAlternatiuPropietari = certificat.getSubjectAlternativeNames();
			// getExtensionValue returns the DER OCTET STRING that wraps the extension value, not
			// the bare key identifier. It returns null when the extension is absent.
			identificadorClauPropietari = certificat.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
			identificadorClauEmissor = certificat.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
		} catch (OperatorCreationException e) {
			throw new RuntimeException(
					"Hi ha hagut un problema creant l'operador per l'encriptació del certificat de l'usuari.");
		} catch (CertificateException e) {
			throw new RuntimeException("Hi ha hagut un problema en la creació del certificat de l'usuari.");
		}
	}

	/**
	 * Creador del certificat a partir de la petició de certificat d'un usuari.
	 * 
	 * @param peticioCertificat
	 *            : la petició de certificat de l'usuari
	 * @param clauPrivadaCa
	 *            : la clau privada de l'autoritat certificadora
	 * @param nouEmissor
	 *            : l'emissor del certificat de l'usuari
	 * @param certificatCa
	 *            : el certificat de l'autoritat certifcadora
	 * @param urlCrl
	 *            : adreça del servidor on es guarda la CRL
	 */
	@SuppressWarnings("deprecation")
	public Certificat(PKCS10CertificationRequest peticioCertificat, PrivateKey clauPrivadaCa, X500Principal nouEmissor,
			X509Certificate certificatCa, String urlCrl) {

		// Les dades del certificat.
		versio = 3;
		nombreSerie = BigInteger.valueOf(System.currentTimeMillis());
		emissor = nouEmissor;
		long ara = System.currentTimeMillis();
		noValidAbans = new java.sql.Date(ara);
		noValidDespres = new java.sql.Date(ara + duracioCertificatUsuari);
		// The request subject is copied from its DER encoding, so its RDNs keep their order.
		propietari = new X500Principal(peticioCertificat.getCertificationRequestInfo().getSubject().getDEREncoded());

		// The field is overwritten on the next line, so its initial default is saved here for the
		// fallback in algorismeSignaturaCa.
		String algorismePerDefecte = algorismeSignatura;
		// This is the dotted OID of the request's own signature algorithm, not a name the provider
		// accepts for signing.
		algorismeSignatura = peticioCertificat.getSignatureAlgorithm().getAlgorithm().toString();
		// Es tradueix l'OID de l'algorisme de la petició al nom que accepta
		// el Bouncy Castle.
		if (algorismeSignatura.equals(algorismes[0])) {
			algorismeSignatura = algorismes[1];
		} else if (algorismeSignatura.equals(algorismes[2])) {
			algorismeSignatura = algorismes[3];
		} else if (algorismeSignatura.equals(algorismes[4])) {
			algorismeSignatura = algorismes[5];
		} else if (algorismeSignatura.equals(algorismes[6])) {
			algorismeSignatura = algorismes[7];
		} else if (algorismeSignatura.equals(algorismes[8])) {
			algorismeSignatura = algorismes[9];
		} else if (algorismeSignatura.equals(algorismes[10])) {
			algorismeSignatura = algorismes[11];
		} else if (algorismeSignatura.equals(algorismes[12])) {
			algorismeSignatura = algorismes[13];
		} else if (algorismeSignatura.equals(algorismes[14])) {
			algorismeSignatura = algorismes[15];
		} else if (algorismeSignatura.equals(algorismes[16])) {
			algorismeSignatura = algorismes[17];
		}
		// An OID with no entry in the table stays as a dotted string at this point and is replaced
		// by the default.
		algorismeSignatura = algorismeSignaturaCa(algorismeSignatura, algorismePerDefecte);

		PublicKey clauPublica;
		try {
			clauPublica = peticioCertificat.getPublicKey(BouncyCastleProvider.PROVIDER_NAME);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("La clau pública de la petició de certificat no es correcta.");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(
					"No existeix l'algorisme necessari per extreure la clau pública del la petició.");
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(
					"No existeix el provider necessari per extreure la clau pública de la petició.");
		}

		JcaX509v3CertificateBuilder generadorCertificat = new JcaX509v3CertificateBuilder(emissor, nombreSerie,
				noValidAbans, noValidDespres, propietari, clauPublica);

		// S'afegeixen les extensions del certificat.
		// Autoritat certificadora (CA)
		try {
			generadorCertificat.addExtension(X509Extension.authorityKeyIdentifier, false,
					new AuthorityKeyIdentifierStructure(certificatCa));
		} catch (CertificateParsingException e) {
			throw new RuntimeException("Hi ha hagut un problema amb el certificat de la CA.");
		}
		// Clau de l'usuari
		try {
			// The public key is extracted from the request a second time, so the same three
			// exceptions as above can occur here.
			generadorCertificat.addExtension(X509Extension.subjectKeyIdentifier, false,
					new SubjectKeyIdentifierStructure(peticioCertificat.getPublicKey(BouncyCastleProvider.PROVIDER_NAME)));
		} catch (InvalidKeyException e) {
			throw new RuntimeException("La clau pública de la petició de certificat no es correcta.");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(
					"No existeix l'algorisme necessari per extreure la clau pública del la petició.");
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(
					"No existeix el provider necessari per extreure la clau pública de la petició.");
		}
		// Indica que el subject no obté un certificat d'entitat (CA).
		generadorCertificat.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(false));
		// Us del certificat estàndard.
		generadorCertificat.addExtension(X509Extension.keyUsage, true, new KeyUsage(usClauUsuari));
		// Us del certificat additional.
		generadorCertificat.addExtension(X509Extension.extendedKeyUsage, true, new ExtendedKeyUsage(usEstesClauUsuari));

		// Adreça i punts de distribució de la CRL.
		DistributionPoint[] puntsDistribucioCrl = new DistributionPoint[1];
		DistributionPointName nomPuntDistribucio = new DistributionPointName(new GeneralNames(new GeneralName(
				GeneralName.uniformResourceIdentifier, urlCrl)));
		GeneralNames nomEmissorCrl = new GeneralNames(new GeneralName(GeneralName.directoryName, nouEmissor.toString()));

		puntsDistribucioCrl[0] = new DistributionPoint(nomPuntDistribucio, null, nomEmissorCrl);

		generadorCertificat.addExtension(X509Extension.cRLDistributionPoints, false, new CRLDistPoint(puntsDistribucioCrl));

		// Signant el certificat.
		try {
			ContentSigner signantContingut = new JcaContentSignerBuilder(algorismeSignatura).setProvider(
					BouncyCastleProvider.PROVIDER_NAME).build(clauPrivadaCa);
			certificat = new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
					.getCertificate(generadorCertificat.build(signantContingut));

			// From here on, the stored name is the one the built certificate reports. In the other
			// constructors, the stored value is the name that was requested.
			algorismeSignatura = certificat.getSigAlgName();
			signatura = certificat.getSignature();
			// This constructor adds no subjectAltName extension, so this value is null.
			nomAlternatiuPropietari = certificat.getSubjectAlternativeNames();
			identificadorClauPropietari = certificat.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
			identificadorClauEmissor = certificat.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
		} catch (OperatorCreationException e) {
			throw new RuntimeException(
					"Hi ha hagut un problema creant l'operador per l'encriptació del certificat de l'usuari.");
		} catch (CertificateException e) {
			throw new RuntimeException("Hi ha hagut un problema en la creació del certificat de l'usuari.");
		}
	}

	/**
	 * Creador del certificat a partir d'un certificat autosignat d'un usuari.
	 * 
	 * @param certificatAutosignat
	 *            : el certificat autosignat de l'usuari
	 * @param clauPrivadaCa
	 *            : la clau privada de l'autoritat certificadora
	 * @param nouEmissor
	 *            : l'emissor del certificat de l'usuari
	 * @param certificatCa
	 *            : el certificat de l'autoritat certifcadora
	 * @param urlCrl
	 *            : adreça del servidor on es guarda la CRL
	 */
	public Certificat(X509Certificate certificatAutosignat, PrivateKey clauPrivadaCa, X500Principal nouEmissor,
			X509Certificate certificatCa, String urlCrl) {

		// Les dades del certificat.
		versio = 3;
		nombreSerie = BigInteger.valueOf(System.currentTimeMillis());
		emissor = nouEmissor;
		long ara = System.currentTimeMillis();
		noValidAbans = new java.sql.Date(ara);
		noValidDespres = new java.sql.Date(ara + duracioCertificatUsuari);
		// The subject is copied through its string form. The issuer, serial and validity of the
		// self-signed certificate are not reused.
		propietari = new X500Principal(certificatAutosignat.getSubjectX500Principal().toString());

		// The self-signed certificate's algorithm name is only kept if it is one of the SHA-2 RSA
		// names. Otherwise the CA signs with the field's initial default.
		algorismeSignatura = algorismeSignaturaCa(certificatAutosignat.getSigAlgName(), algorismeSignatura);

		PublicKey clauPublica = certificatAutosignat.getPublicKey();

		JcaX509v3CertificateBuilder generadorCertificat = new JcaX509v3CertificateBuilder(emissor, nombreSerie,
				noValidAbans, noValidDespres, propietari, clauPublica);

		// S'afegeixen les extensions del certificat.
		// Autoritat certificadora (CA)
		try {
			generadorCertificat.addExtension(X509Extension.authorityKeyIdentifier, false,
					new AuthorityKeyIdentifierStructure(certificatCa));
		} catch (CertificateParsingException e) {
			throw new RuntimeException("Hi ha hagut un problema amb el certificat de la CA.");
		}
		// Clau de l'usuari
		try {
			generadorCertificat.addExtension(X509Extension.subjectKeyIdentifier, false,
					new SubjectKeyIdentifierStructure(certificatAutosignat.getPublicKey()));
		} catch (InvalidKeyException e) {
			throw new RuntimeException("La clau pública de la petició de certificat no es correcta.");
		}
		// Indica que el subject no obté un certificat d'entitat (CA).
		generadorCertificat.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(false));
		// Us del certificat estàndard.
		generadorCertificat.addExtension(X509Extension.keyUsage, true, new KeyUsage(usClauUsuari));
		// Us del certificat additional.
		generadorCertificat.addExtension(X509Extension.extendedKeyUsage, true, new ExtendedKeyUsage(usEstesClauUsuari));

		// Intenta obtenir els noms alternatius del subject del certificat
		// per copiar-los al nou si no són null.
		try {
			// A certificate without subjectAltName gives null here, so the extension is left out
			// and the issued certificate carries none.
			byte[] nomsAlternatius = certificatAutosignat.getExtensionValue(X509Extension.subjectAlternativeName.getId());
			if (nomsAlternatius != null) {
				generadorCertificat.addExtension(X509Extension.subjectAlternativeName, false,
						GeneralNames.getInstance(X509ExtensionUtil.fromExtensionValue(nomsAlternatius)));
			}
		} catch (IOException e) {
			throw new RuntimeException("Hi ha hagut un problema extraient el \"subjectAltName\" del certificat.");
		}

		// Adreça i punts de distribució de la CRL.
		DistributionPoint[] puntsDistribucioCrl = new DistributionPoint[1];
		DistributionPointName nomPuntDistribucio = new DistributionPointName(new GeneralNames(new GeneralName(
				GeneralName.uniformResourceIdentifier, urlCrl)));
		GeneralNames nomEmissorCrl = new GeneralNames(new GeneralName(GeneralName.directoryName, nouEmissor.toString()));

		puntsDistribucioCrl[0] = new DistributionPoint(nomPuntDistribucio, null, nomEmissorCrl);

		generadorCertificat.addExtension(X509Extension.cRLDistributionPoints, false, new CRLDistPoint(puntsDistribucioCrl));

		// Signant el certificat.
		try {
			ContentSigner signantContingut = new JcaContentSignerBuilder(algorismeSignatura).setProvider(
					BouncyCastleProvider.PROVIDER_NAME).build(clauPrivadaCa);
			certificat = new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
					.getCertificate(generadorCertificat.build(signantContingut));

			signatura = certificat.getSignature();
			nomAlternatiuPropietari = certificat.getSubjectAlternativeNames();
			identificadorClauPropietari = certificat.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
			identificadorClauEmissor = certificat.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
		} catch (OperatorCreationException e) {
			throw new RuntimeException(
					"Hi ha hagut un problema creant l'operador per l'encriptació del certificat de l'usuari.");
		} catch (CertificateException e) {
			throw new RuntimeException("Hi ha hagut un problema en la creació del certificat de l'usuari.");
		}
	}

	/**
	 * Retorna l'algorisme de signatura de la CA a partir del nom indicat. Només
	 * s'accepten els algorismes RSA amb resum de la família SHA-2; per a la
	 * resta es fa servir l'algorisme per defecte.
	 */
	private static String algorismeSignaturaCa(String nomAlgorisme, String perDefecte) {
		// The loop starts at index 11 and steps by 2, so it only checks SHA256withRSA,
		// SHA384withRSA, SHA512withRSA and SHA224withRSA. Reordering or extending the algorismes
		// table changes which names are accepted.
		for (int i = 11; i < algorismes.length; i += 2) {
			if (algorismes[i].equalsIgnoreCase(nomAlgorisme)) {
				// The match ignores case, so "SHA256WITHRSA" is accepted. The table's own spelling
				// is returned, which is the form handed to JcaContentSignerBuilder.
				return algorismes[i];
			}
		}
		// Any name outside the four SHA-2 entries falls back to the default, including an OID that
		// the mapping above left untranslated.
		return perDefecte;
	}

	/**
	 * Obté el certificat les dades del certificat.
	 */
	public X509Certificate getCertificat() {
		// The field is @Transient, so a Certificat loaded through JPA returns null here until
		// setCertificat or deFitxerPEM fills it in.
		return certificat;
	}
	
	/**
	 * Estableix el certificat.
	 */
	public void setCertificat(X509Certificate certificat) {
		
		this.certificat = certificat;
	}
	

	/**
	 * Obté la versió del certificat.
	 */
	public int getVersio() {
		
		return versio;
	}

	/**
	 * Obté el número de sèrie del certificat.
	 */
	public BigInteger getNombreSerie() {
		
		return nombreSerie;
	}

	/**
	 * Obté l'identificador de l'autoritat certificadora.
	 */
	public X500Principal getEmissor() {
		
		return emissor;
	}

	/**
	 * Obté la data d'inici de vigencia del certificat.
	 */
	public Date getNoValidAbans() {
		
		return noValidAbans;
	}

	/**
	 * Obté la data de final de vigencia del certificat.
	 */
	public Date getNoValidDespres() {
		
		return noValidDespres;
	}

	/** Obté el propietari del certificat. */
	public X500Principal getPropietari() {
		
		return propietari;
	}

	/** Obté l'algorisme de signatura del certificat. */
	public String getAlgorismeSignatura() {
		
		return algorismeSignatura;
	}

	/** Obté la signatura del certificat. */
	public byte[] getSignatura() {
		
		return signatura;
	}

	/** Obté el nom alternatiu del propietari del certificat. */
	public Collection<List<?>> getNomAlternatiuPropietari() {
		
		return nomAlternatiuPropietari;
	}

	/** Obté l'identificador de la clau de l'emissor del certificat. */
	public byte[] getIdentificadorClauEmissor() {
		
		return identificadorClauEmissor;
	}

	/** Obté l'identificador de la clau del propietari del certificat. */
	public byte[] getIdentificadorClauPropietari() {
		
		return identificadorClauPropietari;
	}

	/**
	 * La data en què s'ha revocat el certificat.
	 */
	public Date getDataRevocacio() {
		
		return dataRevocacio;
	}

	/**
	 * El motiu pel qual s'ha revocat el certificat.
	 */
	public int getRaons() {
		
		return raons;
	}

	public Date getDataInvalidesa() {
		
		return dataInvalidesa;
	}

	public boolean isPendentRevocacio() {
		
		return pendentRevocacio;
	}

	public void setPendentRevocacio(boolean pendentRevocacio) {
		
		this.pendentRevocacio = pendentRevocacio;
	}

	public String getComentariRevocacio() {
		
		return comentariRevocacio;
	}

	public void setComentariRevocacio(String comentariRevocacio) {
		
		this.comentariRevocacio = comentariRevocacio;
	}

	public boolean isPendentReactivacio() {
		
		return pendentReactivacio;
	}

	public void setPendentReactivacio(boolean pendentReactivacio) {
		
		this.pendentReactivacio = pendentReactivacio;
	}

	public String getComentariReactivacio() {
		
		return comentariReactivacio;
	}

	public void setComentariReactivacio(String comentariReactivacio) {
		
		this.comentariReactivacio = comentariReactivacio;
	}

	/**
	 * Actualitza la vigència del certificat a l'actual.
	 */
	public void actualitzar() {

		// Only the stored dates change. The signed certificate in certificat keeps its original
		// validity, and the serial stays the same.
		long ara = System.currentTimeMillis();

		noValidAbans = new java.sql.Date(ara);
		noValidDespres = new java.sql.Date(ara + duracioCertificatUsuari);
	}

	/**
	 * Revoca el certificat.
	 * 
	 * @param novesRaons
	 *            : motiu de la revocació
	 * @param novaDataInvalidesa
	 *            : data d'invalidesa
	 */
	public void revocar(int novesRaons, Date novaDataInvalidesa) {

		long ara = System.currentTimeMillis();
		// The revocation date is always the moment of the call, whatever date the caller supplies.
		dataRevocacio = new java.sql.Date(ara);
		raons = novesRaons;
		// novaDataInvalidesa must not be null. It is copied into a new java.sql.Date, so later
		// changes to the caller's object do not affect this one.
		dataInvalidesa = new java.sql.Date(novaDataInvalidesa.getTime());
		// Revoking clears the pending revocation flag, and pendentReactivacio is left untouched.
		pendentRevocacio = false;
	}

	/**
	 * Reactiva un certificat revocat. El motiu passa a ser
	 * <i>removeFromCRL</i>.
	 */
	public void reactivar() {

		raons = CRLReason.removeFromCRL;
		// The revocation and invalidity dates are kept, and only the reason changes to
		// removeFromCRL.
		pendentReactivacio = false;
	}

	/**
	 * Obté les dades del certificat des d'un fitxer PEM
	 */
	public Certificat deFitxerPEM(InputStream fitxerCertificat) {

		try {
			// The Bouncy Castle provider must already be registered, or NoSuchProviderException is
			// thrown.
			CertificateFactory factoria = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			// Only the first certificate in the stream is read. This object's fields are
			// overwritten and the same instance is returned.
			certificat = (X509Certificate) factoria.generateCertificate(fitxerCertificat);
		} catch (CertificateException e1) {
			throw new RuntimeException("Hi ha hagut un problema creant el certificat.");
		} catch (NoSuchProviderException e1) {
			throw new RuntimeException("No existeix el proveidor necessari per obrir el certificat.");
		}

		// When this check fails, the fields keep their previous values, but certificat itself has
		// already been replaced.
		if (certificat != null) {
			// La versió del certificat.
			versio = certificat.getVersion();
			// El número de sèrie del certificat.
			nombreSerie = certificat.getSerialNumber();
			// L'autoritat certificadora.
			emissor = certificat.getIssuerX500Principal();
			// La data inicial de vigencia del certificat.
			noValidAbans = certificat.getNotBefore();
			// La data final de vigencia del certificat.
			noValidDespres = certificat.getNotAfter();
			// El propietari del certificat.
			propietari = certificat.getSubjectX500Principal();
			// L'algorisme de signatura del certificat.
			algorismeSignatura = certificat.getSigAlgName();
			// La signatura del certificat.
			signatura = certificat.getSignature();
			// Els noms alternatius; si no es poden llegir es deixen igual.
			try {
				nomAlternatiuPropietari = certificat.getSubjectAlternativeNames();
			} catch (CertificateParsingException e) {

			}

			// As in the constructors, these are DER-wrapped extension values, or null when the
			// extension is absent.
			identificadorClauPropietari = certificat.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
			identificadorClauEmissor = certificat.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
		}

		return this;
	}

	/** Obté les dades del certificat en un fitxer format PEM. */
	public FileInputStream aFitxerPEM() {

		// When catalina.base is unset, the concatenation yields a relative path that starts with
		// "null".
		File directori = new File(directoriFitxer);
		if (!directori.exists()) {
			directori.mkdirs();
		}

		PEMWriter fitxerPEM;
		try {
			// Each call writes a file of its own, so two requests at the same time do not read
			// each other's certificate.
			File fitxerCertificat = File.createTempFile(nomFitxer, null, directori);
			fitxerPEM = new PEMWriter(new FileWriter(fitxerCertificat));
			fitxerPEM.writeObject(certificat);
			// The writer is closed before the file is reopened, so the PEM text is on disk when it
			// is read back.
			fitxerPEM.close();
			// The caller owns the returned stream and must close it.
			FileInputStream sortidaFitxerCertificat = new FileInputStream(fitxerCertificat);
			// The open stream still reads the file once its name is removed.
			fitxerCertificat.delete();
			return sortidaFitxerCertificat;
		} catch (FileNotFoundException e) {
			throw new RuntimeException("El fitxer per guardar el certificat no existeix.");
		} catch (IOException e) {
			throw new RuntimeException("Hi ha un problema d'escriptura al fitxer del certificat.");
		}
	}

	/**
	 * Verificació de la duració i la signatura del certificat. Retorna un 0 si
	 * les verificacions han tingut èxit o un codi d'error si alguna no ha
	 * tingut èxit. El codi és un enter que representa la suma bit a bit dels
	 * possibles errors:
	 * <ul>
	 * <li>bit 0: excepció a certificat expirat</li>
	 * <li>bit 1: exepció a certificat no encara vàlid</li>
	 * <li>bit 2: excepció a clau pública invàlida</li>
	 * <li>bit 3: exepció a la signatura</li>
	 * </ul>
	 * 
	 * @param clauPublica
	 *            : clau pública de l'autoritat certificadora; si és null es
	 *            fa servir la del mateix certificat
	 */
	public int verificar(PublicKey clauPublica) {

		// Codes are added as bit values. For example, an expired certificate with a bad signature
		// gives 1 + 8 = 9.
		int errorVerificacio = 0;

		// Es comprova la vigència del certificat.
		try {
			// checkValidity throws at most one of the two exceptions, so bits 0 and 1 are never
			// both set. This call requires certificat to be non-null.
			certificat.checkValidity();
		} catch (CertificateExpiredException e) { // 1
			errorVerificacio += 1;
		} catch (CertificateNotYetValidException e) { // 2
			errorVerificacio += 2;
		}

		try {
			if (clauPublica != null) {
				certificat.verify(clauPublica);
			} else {
				// With no key given, the certificate is checked against its own public key, so
				// this only succeeds for a self-signed certificate.
				certificat.verify(certificat.getPublicKey());
			}
		} catch (InvalidKeyException e) { // 4
			// An invalid key sets bit 2. No signature check is then done, so bit 3 stays clear.
			errorVerificacio += 4;
		} catch (CertificateException e) {
			// Only the subclasses caught separately above lead to an error code. Any other
			// certificate or provider failure aborts with a RuntimeException.
			throw new RuntimeException("Hi ha hagut un problema amb el certificat que es vol verificar.");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No existeix l'algorisme necessari per verificar el certificat.");
		} catch (NoSuchProviderException e) {
			throw new RuntimeException("No existeix el proveidor necessari per verificar el certificat.");
		} catch (SignatureException e) { // 8
			errorVerificacio += 8;
		}

		return errorVerificacio;
	}
}

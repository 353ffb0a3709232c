package uoc.tfc.ca;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Genera els parell de claus pública i privada de la CA
 */
public class ParellClaus {
	/** Algorisme de generació de claus */
	private static String algorismeClaus = "RSA";
	/** Paràmetres per a la generació de claus */
	private static AlgorithmParameterSpec parametresAlgorisme = new RSAKeyGenParameterSpec(2048,RSAKeyGenParameterSpec.F4);
	/** Parell de claus	*/
	private KeyPair parellClaus;

	/**
	 * Constructor de la classe
	 */
	public ParellClaus() {
		// Registering BC is required for KeyPairGenerator.getInstance(algorismeClaus, "BC") below.
		Security.addProvider(new BouncyCastleProvider());
		byte[] llavor = new byte[10];
		SecureRandom aleatori;
		KeyPairGenerator generadorClaus;
		try {
			aleatori = SecureRandom.getInstance("SHA1PRNG","SUN");
			// Drawing bytes before any setSeed makes SHA1PRNG seed itself, so the generator passed
			// to initialize is already seeded.
			aleatori.nextBytes(llavor);
		} catch (NoSuchAlgorithmException e1) {
			throw new RuntimeException("L'algorisme de generació de nombres aleatoris " +
				"SHA1PNRG no existeix.");
		} catch (NoSuchProviderException e1) {
			throw new RuntimeException("El proveidor SUN no existeix.");
		} 	
		// Generacio del parell de claus
		try {
			generadorClaus = KeyPairGenerator.getInstance(algorismeClaus, "BC");
			// The parameters ask for a 2048-bit modulus with public exponent F4, which is 65537.
			generadorClaus.initialize(parametresAlgorisme, aleatori);
			parellClaus = generadorClaus.generateKeyPair();
		} catch(NoSuchProviderException e) {
			throw new RuntimeException("El proveidor Bouncy Castle (BC) no existeix.");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("L'algorisme RSA no existeix.");
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException("Els parametres donats per l'algorisme no son correctes.");	
		}
	}
	
	/**
	 * Retorna la clau pública de la CA
	 * @return La clau pública de la CA
	 */
	public PublicKey getPublica() {
		// The pair is fixed per instance; each new ParellClaus generates a new pair.
		return parellClaus.getPublic();
	}
	
	/**
	 * Retorna la clau privada de la CA
	 * @return La clau privada de la CA
	 */
	public PrivateKey getPrivada() {
		return parellClaus.getPrivate();
	}
}

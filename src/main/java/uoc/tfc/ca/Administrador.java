package uoc.tfc.ca;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToOne;

@Entity
public class Administrador {

	@Id
	@Column(nullable=false)
	private String usuari;
	// La sal i el resum PBKDF2 de la contrasenya, en Base64 i separats per ':'
	@Column(nullable=false)
	private String contrasenya;
	@Column(nullable=false)
	private boolean superAdministrador;
	@OneToOne
	private Certificat certificat;
	
	public Administrador() {}
		
	public Administrador(String usuari, String contrasenya, boolean esSuperAdministrador, Certificat certificat) {
		this.usuari = usuari;
		byte[] sal = new byte[16];
		new SecureRandom().nextBytes(sal);
		this.contrasenya = Base64.getEncoder().encodeToString(sal) + ":" + resum(contrasenya, sal);
		this.superAdministrador = esSuperAdministrador;
		this.certificat = certificat;
	}

	public String getUsuari() {
		return this.usuari;
	}
	
	public String getContrasenya() {
		return this.contrasenya;
	}

	/**
	 * Comprova una contrasenya amb el resum desat
	 * @param contrasenya La contrasenya a comprovar
	 * @return true si és la de l'administrador
	 */
	public boolean esContrasenya(String contrasenya) {
		String[] parts = this.contrasenya.split(":");
		// Una fila desada abans que es fes servir el resum té la contrasenya sense resumir
		if (parts.length != 2) return this.contrasenya.equals(contrasenya);
		return contrasenya != null && MessageDigest.isEqual(parts[1].getBytes(), resum(contrasenya, Base64.getDecoder().decode(parts[0])).getBytes());
	}

	private static String resum(String contrasenya, byte[] sal) {
		try {
			PBEKeySpec especificacio = new PBEKeySpec(contrasenya.toCharArray(), sal, 100000, 256);
			return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(especificacio).getEncoded());
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("No s'ha pogut calcular el resum de la contrasenya.");
		}
	}

	public boolean esSuperAdministrador() {
		return this.superAdministrador;
	}
	
	public Certificat getCertificat() {
		return this.certificat;
	}

}

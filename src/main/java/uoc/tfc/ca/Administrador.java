package uoc.tfc.ca;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToOne;

@Entity
public class Administrador {

	@Id
	@Column(nullable=false)
	private String usuari;
	@Column(nullable=false)
	private String contrasenya;
	@Column(nullable=false)
	private boolean superAdministrador;
	@OneToOne
	private Certificat certificat;
	
	public Administrador() {}
		
	public Administrador(String usuari, String contrasenya, boolean esSuperAdministrador, Certificat certificat) {
		this.usuari = usuari;
		this.contrasenya = contrasenya;
		this.superAdministrador = esSuperAdministrador;
		this.certificat = certificat;
	}

	public String getUsuari() {
		return this.usuari;
	}
	
	public String getContrasenya() {
		return this.contrasenya;
	}

	public boolean esSuperAdministrador() {
		return this.superAdministrador;
	}
	
	public Certificat getCertificat() {
		return this.certificat;
	}

}

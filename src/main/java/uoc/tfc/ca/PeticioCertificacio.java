package uoc.tfc.ca;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;

/**
 * S'obte una PKCS10CertificationRequest del fitxer PEM que l'conte. Rebut del canal de
 * comunicacions
 */
public class PeticioCertificacio {
	/** La petició de certificació del usuari */
	private PKCS10CertificationRequest peticioCertificacio;
	
	/**
	 * Obte de l'InputStream la petició de generació del certificat del usuari
	 * La petició de generació del certificat ha de estar en format PEM 
	 * @param fitxer 	El InputStream rebut del canal de comunicacions
	 * @return La petició de generació del certificat si el fitxer no és correcte és null
	 */
	public PeticioCertificacio deFitxerPem(InputStream fitxer) {
		try {
			// The reader is never closed here, so the stream stays with the caller.
			PEMReader entradaFitxerPkcs10 = new PEMReader(new InputStreamReader(fitxer));
			// Empty input gives null from readObject. Any failure, or a PEM object that is not a
			// request, also leaves null. Returning this allows chained calls.
			peticioCertificacio = (PKCS10CertificationRequest) entradaFitxerPkcs10.readObject();
		} catch(Exception e) {
			peticioCertificacio = null;
		} 
		return this; 
	}

	/** 
	 * Retorna la petició de certificació del usuari
	 * @return La petició de certificació
	 */
	public PKCS10CertificationRequest getPeticioCertificat() {
		return peticioCertificacio;
	}
}

package uoc.tfc.ca;

import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet que implementa la descàrrega del llistat de certificats revocats
 *
 */
@WebServlet(
		description = "Descarregar la CRL", 
		urlPatterns = { 
				"/llistatcrl" 
		})
public class ServletLlistatCrl extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
	/**
     * Gestiona les peticions GET
     * 
     * @param peticio	objecte amb les dades de la petició del client
     * @param resposta	objecte a enviar al client
     * 
     * @throws 	ServletException	Excepció relacionada amb el servlet
     * @throws	IOException		Excepció d'entrada/eixida
     * 
     */
    protected void doGet(HttpServletRequest peticio, HttpServletResponse resposta) throws ServletException, IOException {
        // Obtenim l'objecte AutoritatCertificacio guardat al context
        ServletContext context = getServletContext();
        AutoritatCertificacio ca = (AutoritatCertificacio) context.getAttribute("CA");
        // Si la CA no està aturada i existeix la CRL
        if (!ca.esAturada()&&ca.getCrlCa()!=null) {
        	FileInputStream llegir=ca.getCrlCa().enviar();
        	// Si al descàrrega s'ha realitzat amb èxit
        	if (llegir!=null) {
        		// Enviem el fitxer amb la CRL al navegador de l'usuari
        		resposta.reset();
        		resposta.setContentType("application/octet-stream");
        		resposta.setHeader("Content-Disposition",	"attachment; filename=\"crl_ca.pem\"");
        		// Obtenim un objecte de eixida del Servlet
        		ServletOutputStream enviarFitxer = resposta.getOutputStream();
        		byte[] buffer = new byte[4096];
        		int llegits;
        		// Anem enviant els bytes de la CRL
        		try {
        			while ((llegits = llegir.read(buffer, 0, 4096)) != -1)	{
        				enviarFitxer.write(buffer, 0, llegits);
        			}
        		} finally {
        			llegir.close();
        		}
        		// Tanquem els flux d'eixida
        		enviarFitxer.flush();          
        		enviarFitxer.close();   
        		return;
        	}		
        }
        // Si la CA està aturada o no s'ha pogut llegir la CRL
        resposta.sendRedirect(peticio.getContextPath()+"/index.html");
    }
}

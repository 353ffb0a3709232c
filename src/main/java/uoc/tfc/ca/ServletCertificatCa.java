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
 * Servlet implementation class ServletCertificatCa
 */
@WebServlet(description = "Descarregar el certificat de la CA", urlPatterns = { "/certificatca" })
public class ServletCertificatCa extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public ServletCertificatCa() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest peticio, HttpServletResponse resposta) throws ServletException, IOException {
		// Obtenim el context i l'autoritat de certificació de la ServletContext
		ServletContext context = this.getServletContext();
		AutoritatCertificacio ca = (AutoritatCertificacio)context.getAttribute("CA");
		if (!ca.esAturada()) {
			// Per a descarregar el fitxer s'utilitza un objecte FileInputStream per llegir el fitxer (el certificat)
			// emmagatzemat al sistema de fitxers del servidor
			FileInputStream llegir = ca.getCertificatCa().enviar();
			
			if (llegir != null) {
				// S'utilitza el flux de sortida de la resposta per enviar-lo i poder ser descarregat
				resposta.reset();
				resposta.setContentType("application/octet-stream");
				resposta.setHeader("Content-Disposition", "attachment; filename=\"certificat_ca.pem\"");
				ServletOutputStream enviarFitxer = resposta.getOutputStream();
				byte[] buffer = new byte[4096];
				int llegits;
				try {
					while((llegits = llegir.read(buffer, 0, 4096)) != -1) {
						enviarFitxer.write(buffer, 0, llegits);
					}
				} finally {
					llegir.close();
				}
				enviarFitxer.flush();
				enviarFitxer.close();
			}
			
		} else {
			// S'ha aturat el servei de certificació
			// Redirigim a la pàgina d'inici amb el mètode sendRedirect de la resposta
			resposta.sendRedirect(peticio.getContextPath() + "/index.html");
		}
	}

}

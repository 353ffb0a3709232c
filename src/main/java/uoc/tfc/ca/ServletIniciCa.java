package uoc.tfc.ca;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

/**
 * Servlet que inicia la CA al engegar el servidor de aplicacions
 *
 */
@WebServlet(
		description = "Inicia la Autoritat de Certificació", 
		urlPatterns = { 
				"/inicica" 
		},
		loadOnStartup=1)
public class ServletIniciCa extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
    private static AutoritatCertificacio ca;	// Objecte de la CA
    
    public void init() throws ServletException {
    	ca = new AutoritatCertificacio();
        // Guardem la CA en el contexte de l'aplicació
        ServletContext context = getServletContext();
        context.setAttribute("CA", ca);
    }
}

// Stand-in for the host platform: serves a module's mounted resource folder from the classpath.
package launcher;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

class ResourceServlet extends HttpServlet {
    private final String folder;

    ResourceServlet(String folder) {
        this.folder = folder;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        InputStream in = path == null ? null : ResourceServlet.class.getResourceAsStream("/" + folder + path);
        if (in == null) {
            response.sendError(404);
            return;
        }
        try (in) {
            String type = getServletContext().getMimeType(path);
            response.setContentType(type != null ? type : "application/octet-stream");
            in.transferTo(response.getOutputStream());
        }
    }
}

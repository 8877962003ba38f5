// Stand-in for the host platform: answers HTTP requests with the module's mounted routes.
package launcher;

import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

class RouteServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(RouteServlet.class);
    private final RouteGroup routes;

    RouteServlet(RouteGroup routes) {
        this.routes = routes;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        // Routes match only by exact path equality, so path-parameter segments such as ":id" never
        // match as they do in Ignition's routing; the servlet also applies no route access control
        // before calling the handler.
        List<RouteGroup.Route> onPath = routes.getRoutes().stream().filter(r -> r.path().equals(path)).toList();
        RouteGroup.Route route = onPath.stream()
                .filter(r -> r.method().name().equals(request.getMethod())).findFirst().orElse(null);
        if (route == null) {
            response.sendError(onPath.isEmpty() ? 404 : 405);
            return;
        }
        TrackingResponse tracked = new TrackingResponse(response);
        Object result;
        try {
            result = route.handler().handle(new RequestContext(request, HttpMethod.valueOf(request.getMethod())), tracked);
        } catch (Exception e) {
            log.error("Route {} {} failed", route.method(), route.path(), e);
            if (!tracked.written && !response.isCommitted()) {
                response.sendError(500, String.valueOf(e.getMessage()));
            }
            return;
        }
        if (result == null || tracked.written || response.isCommitted()) {
            return;
        }
        response.setContentType(route.type());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(body(result));
    }

    private static String body(Object result) {
        if (result instanceof String text) {
            return text;
        }
        Object wrapped = JSONObject.wrap(result);
        return wrapped instanceof JSONObject || wrapped instanceof org.json.JSONArray ? wrapped.toString()
                : String.valueOf(result);
    }

    /** Notes whether the handler has written or sent an error itself. */
    private static final class TrackingResponse extends HttpServletResponseWrapper {
        boolean written;

        TrackingResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void sendError(int status, String message) throws IOException {
            written = true;
            super.sendError(status, message);
        }

        @Override
        public void sendError(int status) throws IOException {
            written = true;
            super.sendError(status);
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            written = true;
            return super.getWriter();
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            written = true;
            return super.getOutputStream();
        }
    }
}

// Stand-in for the host platform: starts the module as the host would, serves its routes and takes console commands.
package launcher;

import com.google.gson.GsonBuilder;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.model.AbstractGatewayModuleHook;
import com.inductiveautomation.perspective.gateway.api.Component;
import com.inductiveautomation.perspective.gateway.api.ComponentModelDelegate;
import com.inductiveautomation.perspective.gateway.api.ComponentModelDelegateFactory;
import com.inductiveautomation.perspective.gateway.api.PerspectiveContext;
import com.inductiveautomation.perspective.gateway.messages.EventFiredMsg;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Launcher {
    private static final Logger log = LoggerFactory.getLogger(Launcher.class);
    private static final String HOOK_CLASS = "com.zentevo.gateway.GatewayHook";
    private static final String CONSTANTS_CLASS = "com.zentevo.common.GatewayAnalyzerConstants";
    private static final String MANAGED_PROVIDER = "gwAnalyzer";
    private static final Pattern SCRIPT_CALL = Pattern.compile("(.+)\\.([A-Za-z_]\\w*)\\(\\s*\\)");

    private final FixtureGatewayContext context;
    private final AbstractGatewayModuleHook hook;
    private final ScriptManager scriptManager = new ScriptManager();
    private final RouteGroup routes = new RouteGroup();
    private final Map<Integer, ComponentModelDelegate> instances = new LinkedHashMap<>();
    private int lastInstance;
    private Server server;

    private Launcher(FixtureGatewayContext context) throws ReflectiveOperationException {
        this.context = context;
        this.hook = (AbstractGatewayModuleHook) Class.forName(HOOK_CLASS).getDeclaredConstructor().newInstance();
    }

    public static void main(String[] args) throws Exception {
        FixtureGatewayContext context = args.length > 0
                ? FixtureGatewayContext.load(Path.of(args[0]))
                : FixtureGatewayContext.loadSample();
        Launcher launcher = new Launcher(context);
        launcher.start(Integer.getInteger("launcher.port", 8088));
        launcher.console();
    }

    /** The host's start order: setup, the free-module question, script modules, startup with the licence state, then the routes. */
    private void start(int port) throws Exception {
        hook.setup(context);
        log.info("isFreeModule: {}", hook.isFreeModule());
        hook.initializeScriptManager(scriptManager);
        // Startup receives a freshly built LicenseState here, whereas the Ignition gateway passes
        // the module's actual licence state.
        hook.startup(new LicenseState());
        hook.mountRouteHandlers(routes);

        String moduleId = (String) Class.forName(CONSTANTS_CLASS).getField("MODULE_ID").get(null);
        ServletContextHandler handler = new ServletContextHandler("/");
        handler.addServlet(new ServletHolder(new RouteServlet(routes)), "/data/" + moduleId + "/*");
        Optional<String> folder = hook.getMountedResourceFolder();
        Optional<String> alias = hook.getMountPathAlias();
        if (folder.isPresent() && alias.isPresent()) {
            handler.addServlet(new ServletHolder(new ResourceServlet(folder.get())), "/res/" + alias.get() + "/*");
            log.info("Serving classpath folder /{} at /res/{}/", folder.get(), alias.get());
        }
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(handler);
        server.start();
        for (RouteGroup.Route route : routes.getRoutes()) {
            log.info("Route {} http://127.0.0.1:{}/data/{}{}", route.method(), port, moduleId, route.path());
        }
    }

    private void console() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        print("Commands: <module path>.<function>(), tags, open <componentType>, event <n> <eventName> [json], "
                + "close <n>, quit");
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            if (!line.isEmpty()) {
                try {
                    command(line);
                } catch (Exception e) {
                    Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                    print("error: " + cause);
                }
            }
        }
        hook.shutdown();
        server.stop();
        System.exit(0);
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 4);
        Matcher call = SCRIPT_CALL.matcher(line);
        if (call.matches()) {
            Object module = scriptManager.getScriptModule(call.group(1));
            if (module == null) {
                print("no script module at " + call.group(1));
                return;
            }
            Method method = module.getClass().getMethod(call.group(2));
            print(toJson(method.invoke(module)));
        } else if (words[0].equals("tags")) {
            context.getTagManager().describeManagedTags(MANAGED_PROVIDER).forEach(Launcher::print);
        } else if (words[0].equals("open") && words.length == 2) {
            open(words[1]);
        } else if (words[0].equals("event") && words.length >= 3) {
            JsonObject payload = words.length == 4 ? JsonParser.parseString(words[3]).getAsJsonObject() : new JsonObject();
            instance(words[1]).handleEvent(new EventFiredMsg(words[2], payload));
        } else if (words[0].equals("close") && words.length == 2) {
            instance(words[1]).shutdown();
            instances.remove(Integer.parseInt(words[1]));
            print("closed instance " + words[1]);
        } else {
            print("unknown command: " + line);
        }
    }

    private void open(String type) {
        Optional<ComponentModelDelegateFactory> factory =
                PerspectiveContext.get(context).getComponentModelDelegateRegistry().getFactory(type);
        if (factory.isEmpty()) {
            print("no delegate registered for " + type);
            return;
        }
        int n = ++lastInstance;
        print("opened instance " + n + " of " + type);
        ComponentModelDelegate delegate = factory.get().create(new Component(type,
                event -> print("[" + n + "] " + event.scope() + " " + event.eventName() + " " + event.payload())));
        instances.put(n, delegate);
        delegate.startup();
    }

    private ComponentModelDelegate instance(String n) {
        ComponentModelDelegate delegate = instances.get(Integer.parseInt(n));
        if (delegate == null) {
            throw new IllegalArgumentException("no open instance " + n);
        }
        return delegate;
    }

    private static synchronized void print(String text) {
        System.out.println(text);
        System.out.flush();
    }

    /** Pretty JSON of a script result, a route result or an event payload. */
    static String toJson(Object value) {
        if (value instanceof JsonElement element) {
            return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(element.toGson());
        }
        if (value instanceof String text) {
            String trimmed = text.trim();
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed).toString(2);
            }
            return trimmed.startsWith("[") ? new JSONArray(trimmed).toString(2) : JSONObject.quote(text);
        }
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof JSONObject object) {
            return object.toString(2);
        }
        return wrapped instanceof JSONArray array ? array.toString(2) : String.valueOf(wrapped);
    }
}

/*
 * Starts a Grizzly HTTP server for HelloResource on localhost port 8080 once the Weld SE container
 * fires its initialization event, and shuts it down when the JVM exits.
 */
import java.net.URI;
import javax.enterprise.event.Observes;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.jboss.weld.environment.se.events.ContainerInitialized;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class App {

    public void start(@Observes ContainerInitialized event) {
        // Clearing the root JUL handlers before installing the bridge keeps each record from also
        // reaching the console handler.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(
                URI.create("http://localhost:8080/"), new ResourceConfig(HelloResource.class));
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
    }
}

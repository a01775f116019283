/*
 * Answers GET /hello with a one-entry JSON object, {"message":"Hello"}, serialized from the
 * returned map.
 */
import java.util.Collections;
import java.util.Map;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("hello")
public class HelloResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> hello() {
        return Collections.singletonMap("message", "Hello");
    }
}

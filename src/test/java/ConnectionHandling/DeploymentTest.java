/*
 * Checks that the deployed application reports its build data and serves the ConnectToProxy page.
 */
package ConnectionHandling;

import static ConnectionHandling.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ConnectionHandling.app.tools.BuildInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeploymentTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void buildInfoAnswersThePomVersionAndBuildTime() {
        // The version must equal the project.version system property, and the build time must have
        // the yyyy-MM-dd HH:mm:ss shape.
        assertEquals(System.getProperty("project.version"), BuildInfo.getVersion());
        assertTrue(BuildInfo.getBuildTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), BuildInfo.getBuildTime());
    }

    @Test
    void connectToProxyIsDeployedAndShowsItsPage() throws Exception {
        // The page must contain the servlet's heading.
        assertTrue(get("/ConnectToProxy").contains("<h1>Servlet ConnectToProxy at </h1>"));
    }
}

package at.ralrimex.testsupport;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.stubs.StubServer;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The stub server of stubs/ for one test class ({@code @RegisterExtension static final TestStub stub}):
 * started on a free port before the class's first test, stopped after its last, so classes never share data.
 */
public final class TestStub implements BeforeAllCallback, AfterAllCallback {

    private StubServer server;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        // Port 0 lets the system pick a free port, so the URL is known only once beforeAll has
        // run.
        server = StubServer.start(0);
    }

    @Override
    public void afterAll(ExtensionContext context) {
        DesktopAppConfig.reset();
        server.stop();
    }

    /**
     * Before beforeAll the server is null, so this throws NullPointerException.
     */
    public String baseUrl() {
        return server.baseUrl();
    }
}

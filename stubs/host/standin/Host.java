/*
 * STAND-IN host part, not part of the app: starts the stand-in server once per JVM and points every
 * server address of the app (the camera.server.* system properties) at it. Call it before any app
 * class reads an address, i.e. before the application is created.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class Host {
    private static StandInServer server;

    private Host() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0, new File("stubs/server/data"),
                        Files.createTempDirectory("standin-received").toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String base = server.baseUrl();
            System.setProperty("camera.server.analytics", base + "/analytics/");
            System.setProperty("camera.server.analyticsDebug", base + "/api/events");
            System.setProperty("camera.server.settings", base + "/settings");
            System.setProperty("camera.server.report", base + "/services/exception.php");
            System.setProperty("camera.server.export", base + "/export/");
            System.setProperty("camera.server.masks", base + "/masks_ver2/");
        }
        return server;
    }
}

/*
 * Drives the gMain window's handlers against the local filter server. It saves two servers and a
 * token and expects the connection test to pass, then expects a login error with a wrong token.
 * Afterwards it reloads Config to check what was saved.
 */
package brivedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class gMainTest {
    @Test
    public void saveAndTestThroughTheWindowHandlers() throws Exception {
        StandIn.start();
        // invokeAndWait returns only after the handlers finish, so the file checked below has
        // already been written.
        SwingUtilities.invokeAndWait(() -> {
            gMain window = new gMain();
            window.serverField.setText("127.0.0.1, 127.0.0.2");
            window.onServerFieldAction(null);
            window.tokenField.setText("secret");
            window.onTokenFieldFocus(null);
            window.onSaveClicked(null);
            window.onTestClicked(null);
            assertEquals("Test succeed!", window.statusLabel.getText());
            window.tokenField.setText("wrong");
            window.onTokenFieldAction(null);
            window.onTestClicked(null);
            assertEquals("Login error!", window.statusLabel.getText());
            window.dispose();
        });
        Config.getInstance().loadProperties();
        assertTrue(Files.readString(StandIn.home.resolve("conf/cfg.properties")).contains("server=127.0.0.1, 127.0.0.2"));
        assertEquals("secret", Config.getInstance().token);
    }
}

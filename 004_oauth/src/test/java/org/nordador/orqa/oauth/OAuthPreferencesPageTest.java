/*
 * Drives the OAuth preferences page on a real SWT shell. It seeds the local store with one
 * credential, builds the page, finds its widgets by walking the control tree, and checks the
 * credential table. It then edits the timeout fields and the interactive browser choice, and
 * checks the values performOk saves to the preferences store.
 */
package org.nordador.orqa.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nordador.orqa.launcher.Launcher;

public class OAuthPreferencesPageTest {

    @BeforeClass
    public static void localStoreInTemporaryHome() throws Exception {
        // Without a DISPLAY variable the whole class is skipped rather than failed.
        Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
        File home = Files.createTempDirectory("oauth-page").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("orqa.preferences", new File(home, "preferences").getPath());
        // The registry is created only after the home and preferences paths are redirected.
        Launcher.createRegistry();
    }

    /**
     * Depth-first, in child order, so the returned list follows the page's layout order.
     */
    private static <T extends Control> List<T> find(Control control, Class<T> type, List<T> found) {
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                find(child, type, found);
            }
        }
        return found;
    }

    @Test
    public void pageListsStoredCredentialsAndSavesBrowserAndTimeouts() throws Exception {
        OAuthCredentialStore.getLocalOAuthStore().overwrite(Arrays.asList(
                new OAuthCredential("office365.com", "alice", "rt", "at", 1000L, Arrays.asList("IMAP"), "{}", 10L)));
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            OAuthPreferencesPage page = new OAuthPreferencesPage();
            page.init(null);
            page.createControl(shell);

            Table table = find(page.getControl(), Table.class, new ArrayList<>()).get(0);
            assertEquals(1, table.getItemCount());
            assertEquals("alice", table.getItem(0).getText(0));
            assertEquals("office365.com", table.getItem(0).getText(1));
            // Column 3 holds the scopes; column 2 is not checked.
            assertEquals("IMAP", table.getItem(0).getText(3));

            List<Text> texts = find(page.getControl(), Text.class, new ArrayList<>());
            // The two timeout fields are taken as the last two Text widgets, so this relies on
            // their place in the layout.
            Text interactiveTimeout = texts.get(texts.size() - 2);
            Text automatedTimeout = texts.get(texts.size() - 1);
            assertEquals("600", interactiveTimeout.getText());
            interactiveTimeout.setText("45");
            // An emptied automated timeout is saved as 300, as asserted below.
            automatedTimeout.setText("");
            List<Combo> combos = find(page.getControl(), Combo.class, new ArrayList<>());
            Combo interactiveBrowser = combos.get(combos.size() - 2);
            // Index 1 of the interactive browser combo is saved as "osDefault".
            interactiveBrowser.select(1);
            assertTrue(page.getErrorMessage(), page.performOk());

            assertEquals("osDefault", OAuthPreferences.INSTANCE.getModelPreferencesStore().getString(OAuthPreferences.INTERACTIVE_OAUTH_BROWSER));
            assertEquals(45, OAuthPreferences.INSTANCE.getModelPreferencesStore().getInt(OAuthPreferences.INTERACTIVE_OAUTH_TIMEOUT));
            assertEquals(300, OAuthPreferences.INSTANCE.getModelPreferencesStore().getInt(OAuthPreferences.AUTOMATED_OAUTH_TIMEOUT));
        } finally {
            shell.dispose();
        }
    }
}

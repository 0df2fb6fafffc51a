/*
 * Tests the -oauth command's export and import of the local credential store. Credentials are put
 * into the store, written to a password-protected file, then read back by merging or with
 * --overwrite. The tests also check failure codes for a wrong password, a missing file and bad
 * arguments, and that the store rejects a changed key. The class setup must redirect user.home
 * before any store access, and each test starts with an empty store and no export file.
 */
package org.nordador.orqa.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nordador.orqa.core.startup.StartupResult;

public class OAuthCommandTest {

    private static File home;
    private File exported;

    @BeforeClass
    public static void localStoreInTemporaryHome() throws Exception {
        // These properties are set before the local store is first used, so its files land under
        // the temporary home (checked at ORQA/.oauth_storage).
        home = Files.createTempDirectory("oauth-home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("orqa.preferences", new File(home, "preferences").getPath());
    }

    @Before
    public void emptyLocalStore() throws Exception {
        // Emptying the store before each test keeps users from one test out of the next test's
        // assertions.
        OAuthCredentialStore.getLocalOAuthStore().overwrite(new ArrayList<>());
        exported = new File(home, "export.oauth");
        exported.delete();
    }

    private static OAuthCredential credential(String user) {
        // All fields are fixed per user, so a credential read back can be compared with equals.
        return new OAuthCredential("office365.com", user, "rt-" + user, "at-" + user, 1000L, Arrays.asList("IMAP"), "{}", 10L);
    }

    private static StartupResult oauth(String... args) {
        List<String> all = new ArrayList<>(Arrays.asList("-oauth"));
        all.addAll(Arrays.asList(args));
        // The command always receives -oauth as its first argument, followed by the given ones.
        return new OAuthCommand().startup(all.toArray(new String[0]));
    }

    private static List<String> localUsers() throws Exception {
        List<String> users = new ArrayList<>();
        for (OAuthCredential credential : OAuthCredentialStore.getLocalOAuthStore().getAll()) {
            users.add(credential.getUser());
        }
        return users;
    }

    @Test
    public void exportThenImportCarriesTheCredentials() throws Exception {
        OAuthCredentialStore.getLocalOAuthStore().addAll(Arrays.asList(credential("alice"), credential("bob")));
        assertEquals(StartupResult.SUCCESS_AND_SHUTDOWN, oauth("--export", "file=" + exported, "filepassword=secret"));
        assertTrue(new File(home, "ORQA/.oauth_storage").exists());

        OAuthCredentialStore.getLocalOAuthStore().overwrite(Arrays.asList(credential("carol")));
        assertEquals(StartupResult.SUCCESS_AND_SHUTDOWN, oauth("--import", "file=" + exported, "filepassword=secret"));
        // A plain import keeps the existing carol first and appends the imported users in file
        // order.
        assertEquals(Arrays.asList("carol", "alice", "bob"), localUsers());
        // Looking up "ALICE" finds "alice", so the lookup must match the user regardless of case.
        OAuthCredential alice = OAuthCredentialStore.getLocalOAuthStore().getCredential("ALICE", "office365.com");
        assertTrue(alice.equals(credential("alice")));

        assertEquals(StartupResult.SUCCESS_AND_SHUTDOWN, oauth("--import", "--overwrite", "file=" + exported, "filepassword=secret"));
        assertEquals(Arrays.asList("alice", "bob"), localUsers());
    }

    @Test
    public void wrongPasswordEndsAsErroredAndLeavesTheLocalStore() throws Exception {
        OAuthCredentialStore.getLocalOAuthStore().addAll(Arrays.asList(credential("alice")));
        assertEquals(StartupResult.SUCCESS_AND_SHUTDOWN, oauth("--export", "file=" + exported, "filepassword=secret"));
        assertEquals(StartupResult.ERRORED, oauth("--import", "file=" + exported, "filepassword=wrong"));
        // A file that does not exist also ends as ERRORED, and neither failure touches the local
        // store.
        assertEquals(StartupResult.ERRORED, oauth("--import", "file=" + new File(home, "missing.oauth")));
        assertEquals(Arrays.asList("alice"), localUsers());
    }

    @Test
    public void invalidArgumentsAreRefused() {
        // Refused in order: no mode, both modes at once, --overwrite with --export, and a blank
        // file name.
        assertEquals(StartupResult.INVALID_ARGUMENT, oauth("file=" + exported));
        assertEquals(StartupResult.INVALID_ARGUMENT, oauth("--import", "--export", "file=" + exported));
        assertEquals(StartupResult.INVALID_ARGUMENT, oauth("--export", "--overwrite", "file=" + exported));
        assertEquals(StartupResult.INVALID_ARGUMENT, oauth("--export", "file= "));
    }

    @Test
    public void localStoreRefusesAnotherKey() throws Exception {
        OAuthCredentialStore.getLocalOAuthStore().addAll(Arrays.asList(credential("alice")));
        File keyFile = new File(home, "ORQA/.oauth_storage.key");
        byte[] key = Files.readAllBytes(keyFile.toPath());
        byte[] otherKey = key.clone();
        // Flipping the lowest bit of the first byte gives a different key. The finally block
        // restores the original so later tests can still read the store.
        otherKey[0] ^= 1;
        Files.write(keyFile.toPath(), otherKey);
        try {
            OAuthCredentialStore.getLocalOAuthStore().getAll();
            fail("read with another key");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error decrypting password store"));
        } finally {
            Files.write(keyFile.toPath(), key);
        }
    }
}

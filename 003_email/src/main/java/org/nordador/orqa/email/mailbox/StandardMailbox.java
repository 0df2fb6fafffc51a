/*
 * Connects to a POP3 or IMAP server through Jakarta Mail, building session properties from the
 * email config and, for XOAUTH2, using an OAuth access token as the password. Under AUTO security
 * a failed implicit-TLS connect is retried without it. Resolved folders are cached by full name
 * and access mode, temporary folders are tracked separately and deleted on close, and open folders
 * are tracked so a daemon thread can close inactive ones and idle the rest. reconnect runs from
 * the constructor and installs the store that every folder lookup uses. close tears down folders,
 * the monitor and the store, and clears the connection id so listener events from that store are
 * ignored.
 */
package org.nordador.orqa.email.mailbox;

import com.sun.mail.pop3.POP3Store;

import jakarta.mail.Authenticator;
import jakarta.mail.Folder;
import jakarta.mail.FolderNotFoundException;
import jakarta.mail.MessagingException;
import jakarta.mail.MethodNotSupportedException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.event.ConnectionEvent;
import jakarta.mail.event.ConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.StringUtils;
import org.nordador.orqa.core.execution.TypeCoercion;
import org.nordador.orqa.email.BufferedLogger;
import org.nordador.orqa.email.EmailConfig;
import org.nordador.orqa.email.EmailPreferences;
import org.nordador.orqa.email.EmailSession;
import org.nordador.orqa.email.ResilientActionTools;
import org.nordador.orqa.email.enums.AuthenticationMechanism;
import org.nordador.orqa.email.enums.ConnectionSecurityProtocol;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.enums.MailboxProtocol;
import org.nordador.orqa.email.exceptions.MailboxFolderNotFoundException;
import org.nordador.orqa.oauth.OAuthScope;
import org.nordador.orqa.oauth.OAuthToken;
import org.nordador.orqa.oauth.OAuthUtils;

/** A helper class to interact with a standard email mailbox.
 */
public class StandardMailbox extends Mailbox implements ResilientActionTools.IReconnectable {
    
    /**
     * Maps host wildcard patterns to trash folder paths, filled by the static block; the null key
     * holds the fallback path used when no pattern matches the mailbox host.
     */
    private static final Map<String, String> TRASH_FOLDER_PATHS = new HashMap<>();
    
    private static final Logger LOG = BufferedLogger.getLogger(StandardMailbox.class);
    
    /**
     * The random suffix makes the name unique to this instance, so repeated createTempFolder calls
     * find and reuse the same folder instead of creating new ones.
     */
    private final String tempFolderName = "temp_orqa_" + UUID.randomUUID().toString();
    
    private final EmailConfig config;
    /**
     * Taken from the config at construction; under XOAUTH2 reconnect logs in as the token's target
     * user, but this field keeps the configured name.
     */
    private final String username;
    
    // unique identifier, identifies the currently active store connection, if null, there is no active connection
    private UUID connectionId = null;
    
    /**
     * Replaced as a whole by reconnect and set to null by close, so readers must allow for null
     * after close.
     */
    private Store store;
    private Session standardMailboxSession;
    
    // default mailbox folder
    private Folder defaultFolder;
    
    // the mailbox folders that have been resolved
    private Map<FolderMapKey, StandardMailboxFolder> mailboxFolders = Collections.synchronizedMap(new HashMap<>());
    
    // temp folders created by createTempFolder
    private Map<FolderMapKey, StandardMailboxFolder> tempMailboxFolders = Collections.synchronizedMap(new HashMap<>());
    
    // folders which are currently open
    private Set<StandardMailboxFolder> openFolders = Collections.synchronizedSet(new HashSet<>());
    
    // the active inactive folder monitor, null if there isn't one
    private InactiveFolderMonitor inactiveFolderMonitor;
    
    /**
     * Serialises reconnect, close, closeFolders and removeDeletedFolder so folder maps and the
     * store are not swapped while another of them runs.
     */
    private final Object connectionLock = new Object();
    
    /**
     * Set directly after a successful connect and also by the connection listener; isConnected
     * reads it before any active check.
     */
    private boolean connected = false;
    
    /**
     * Connects immediately, so any configuration, OAuth or connection error propagates out of the
     * constructor.
     */
    public StandardMailbox(EmailSession session, EmailConfig config) throws Exception {
        super(session, config.getMailboxDefaultAccessMode());
        
        this.config = config;
        this.username = config.getMailboxUsername();
        
        reconnect();
    }
    
    /**
     * Changes on each reconnect and is null after close, so a caller holding an earlier value can
     * tell its connection is gone.
     */
    UUID getConnectionId() {
        return connectionId;
    }
    
    /**
     * Starts the inactivity monitor if it is not already running.
     */
    void folderOpened(StandardMailboxFolder folder) {
        openFolders.add(folder);
        monitorFolderInactivity();
    }
    
    /**
     * Stops the monitor once the last open folder is removed.
     */
    void folderClosed(StandardMailboxFolder folder) {
        openFolders.remove(folder);
        monitorFolderInactivity();
    }
    
    @Override
    public synchronized void reconnect() throws Exception {
        synchronized (connectionLock) {
            if (isConnected(true)) return;
            
            if (store != null) close();
            
            Session standardMailboxSession = createStandardMailboxSession(true);
            Store store = null;
            
            MailboxProtocol protocol = config.getMailboxProtocol();
            // Implicit TLS for SSL/TLS, and first for Auto; StartTLS upgrades a plain connection.
            boolean secure = config.getMailboxSecurity() == ConnectionSecurityProtocol.SSL_TLS || config.getMailboxSecurity() == ConnectionSecurityProtocol.AUTO;
            
            if (protocol == MailboxProtocol.POP3) store = standardMailboxSession.getStore(secure ? "pop3s" : "pop3");
            if (protocol == MailboxProtocol.IMAP) store = standardMailboxSession.getStore(secure ? "imaps" : "imap");
            
            // These defaults are replaced by the token's values when XOAUTH2 is configured.
            String password = config.getMailboxPassword();
            String username = config.getMailboxUsername();
            
            // authorise with OAuth and use the access token as the password
            if (config.getMailboxAuthMechanism() == AuthenticationMechanism.XOAUTH2) {
                // The requested scope matches the protocol, one scope per connection.
                List<OAuthScope> scopes = new ArrayList<>();
                if (protocol == MailboxProtocol.POP3) scopes.add(OAuthScope.POP3);
                if (protocol == MailboxProtocol.IMAP) scopes.add(OAuthScope.IMAP);
                
                OAuthToken token = OAuthUtils.authorise(
                    config.getMailboxUsername(), 
                    config.getMailboxPassword(), 
                    config.getMailboxDomain(), 
                    scopes,
                    config.getMailboxOAuthStore(), 
                    config.getMailboxOAuthSecretId());
                
                // The access token is passed to connect in place of the password, and the token's
                // target user becomes the login name.
                password = token.getAccessToken();
                username = token.getTargetUser();
                
                // do not log password or token for security reasons
                LOG.debug(String.format("Connecting to mailbox server %s with username %s using OAuth token for user %s", config.getMailboxHost(), username, token.getAuthUser()));
            }
            else {
                LOG.debug(String.format("Connecting to mailbox server %s with username %s", config.getMailboxHost(), username));
            }
            
            // The listener captures this id and compares it with the field by reference, so events
            // from a store of an earlier connection, or arriving after close has nulled the id,
            // leave the connected flag alone.
            connectionId = UUID.randomUUID();
            UUID currentStoreConnectionId = connectionId;
            
            ConnectionListener connectionListener = new ConnectionListener() {
                @Override 
                public void opened(ConnectionEvent e) {
                    if (currentStoreConnectionId == connectionId) connected = true;
                }
                
                @Override
                public void disconnected(ConnectionEvent e) {
                    if (currentStoreConnectionId == connectionId) connected = false;
                }
                
                @Override
                public void closed(ConnectionEvent e) {
                    if (currentStoreConnectionId == connectionId) connected = false;
                }
            };
            // Registered before connect so the opened event of this attempt is seen; the same
            // listener is reused for the fallback store.
            store.addConnectionListener(connectionListener);
            
            try {
                store.connect(config.getMailboxHost(), username, password);
                // Set directly rather than waiting for the listener's opened event.
                connected = true;
            }
            catch (MessagingException e) {
                // Falls back only under AUTO and only when the session really enabled ssl; if
                // custom properties removed the ssl.enable keys, the error is rethrown. Example:
                // AUTO with IMAP fails on imaps, then a session without ssl.enable but with
                // STARTTLS enabled connects through the plain imap store. A failure of this second
                // attempt propagates.
                boolean sslEnabled = "true".equalsIgnoreCase(standardMailboxSession.getProperty("mail.pop3s.ssl.enable")) || "true".equalsIgnoreCase(standardMailboxSession.getProperty("mail.imaps.ssl.enable"));
                if (!sslEnabled || config.getMailboxSecurity() != ConnectionSecurityProtocol.AUTO) throw e;
                
                // try again without ssl
                standardMailboxSession = createStandardMailboxSession(false);
                store = standardMailboxSession.getStore(protocol == MailboxProtocol.POP3 ? "pop3" : "imap");
                store.addConnectionListener(connectionListener);
                store.connect(config.getMailboxHost(), username, password);
                connected = true;
            }
            
            this.standardMailboxSession = standardMailboxSession;
            this.store = store;
            this.defaultFolder = store.getDefaultFolder();
            // Cached folder wrappers belong to the previous store, so they are dropped once the
            // new store is installed.
            mailboxFolders.clear();
            openFolders.clear();
            
            // The interrupted monitor exits and clears its own field; a later folderOpened starts
            // a fresh one for the new store.
            if (inactiveFolderMonitor != null) inactiveFolderMonitor.interrupt();
        }
    }
    
    @Override
    public boolean isConnected(boolean activeTest) {
        try {
            if (connectionId == null || !connected) return false;
            if (!activeTest) return true;
            return store.isConnected();
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Builds the Jakarta Mail properties; allowSsl is false only for the AUTO fallback attempt.
     * The configured port is used for both plain and secure keys; when unset, POP3 gets 110 and
     * 995 and IMAP gets 143 and 993.
     */
    private Session createStandardMailboxSession(boolean allowSsl) throws Exception {
        if (config.getMailboxHost() == null) throw new Exception("The mailbox server is not specified in the email preferences page.");
        
        Properties sessionProperties = new Properties();
        
        if (config.getMailboxProtocol() == MailboxProtocol.POP3) {
            sessionProperties.put("mail.pop3.host", config.getMailboxHost());
            sessionProperties.put("mail.pop3s.host", config.getMailboxHost());
            
            Integer pop3Port = config.getMailboxPort();
            if (pop3Port == null) pop3Port = 110;
            sessionProperties.put("mail.pop3.port", pop3Port.toString());
            
            Integer pop3SPort = config.getMailboxPort();
            if (pop3SPort == null) pop3SPort = 995;
            sessionProperties.put("mail.pop3s.port", pop3SPort.toString());
        }
        else if (config.getMailboxProtocol() == MailboxProtocol.IMAP) {
            // fetch message content in full rather than in parts
            sessionProperties.setProperty("mail.imap.partialfetch", "false");
            sessionProperties.setProperty("mail.imaps.partialfetch", "false");
            
            sessionProperties.put("mail.imap.host", config.getMailboxHost());
            sessionProperties.put("mail.imaps.host", config.getMailboxHost());
            
            Integer imapPort = config.getMailboxPort();
            if (imapPort == null) imapPort = 143;
            sessionProperties.put("mail.imap.port", imapPort.toString());
            
            Integer imapSPort = config.getMailboxPort();
            if (imapSPort == null) imapSPort = 993;
            sessionProperties.put("mail.imaps.port", imapSPort.toString());
            
            // A backslash in the configured username disables PLAIN authentication for IMAP,
            // leaving the other mechanisms to be negotiated.
            if (config.getMailboxUsername().contains("\\")) {
                sessionProperties.put("mail.imap.auth.plain.disable", "true");
                sessionProperties.put("mail.imaps.auth.plain.disable", "true");
            }
        }
        
        ConnectionSecurityProtocol mailboxSecurity = config.getMailboxSecurity();
        
        // AUTO and START_TLS both enable STARTTLS, but only START_TLS requires it, so under AUTO a
        // server without STARTTLS still gets a plain connection.
        if (mailboxSecurity == ConnectionSecurityProtocol.AUTO || mailboxSecurity == ConnectionSecurityProtocol.START_TLS) {
            sessionProperties.put("mail.pop3.starttls.enable", "true");
            sessionProperties.put("mail.pop3s.starttls.enable", "true");
            sessionProperties.put("mail.imap.starttls.enable", "true");
            sessionProperties.put("mail.imaps.starttls.enable", "true");
        }
        
        if (mailboxSecurity == ConnectionSecurityProtocol.START_TLS) {
            sessionProperties.put("mail.pop3.starttls.required", "true");
            sessionProperties.put("mail.pop3s.starttls.required", "true");
            sessionProperties.put("mail.imap.starttls.required", "true");
            sessionProperties.put("mail.imaps.starttls.required", "true");
        }
        
        // Implicit TLS is enabled for AUTO and SSL_TLS unless this is the fallback session.
        if (allowSsl && (mailboxSecurity == ConnectionSecurityProtocol.AUTO || mailboxSecurity == ConnectionSecurityProtocol.SSL_TLS)) {
            sessionProperties.setProperty("mail.pop3.ssl.enable", "true");
            sessionProperties.setProperty("mail.pop3s.ssl.enable", "true");
            sessionProperties.setProperty("mail.imap.ssl.enable", "true");
            sessionProperties.setProperty("mail.imaps.ssl.enable", "true");
        }
        
        String password = config.getMailboxPassword();
        
        // Only the IMAP keys are set here; POP3 sessions keep their default mechanisms.
        if (config.getMailboxAuthMechanism() == AuthenticationMechanism.XOAUTH2) {
            sessionProperties.put("mail.imap.auth.mechanisms", "XOAUTH2");
            sessionProperties.put("mail.imaps.auth.mechanisms", "XOAUTH2");
        }
        
        // Custom properties are applied last so they override everything above; a null value
        // removes the key and any other value is coerced to a string, e.g. 1143 for mail.imap.port
        // becomes "1143".
        if (config.getMailboxProperties() != null) {
            for (Map.Entry<String, Object> entry : config.getMailboxProperties().entrySet()) {
                if (entry.getValue() == null) {
                    sessionProperties.remove(entry.getKey());
                    continue;
                }
                
                sessionProperties.put(entry.getKey(), TypeCoercion.coerce(entry.getValue(), String.class));
            }
        }
        
        // The authenticator always answers with the configured username and password, while
        // reconnect passes its own credentials to connect.
        final PasswordAuthentication passwordAuthentication = new PasswordAuthentication(config.getMailboxUsername(), password);
        
        return Session.getInstance(sessionProperties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return passwordAuthentication;
            }
        });
    }
    
    /** Returns the mailbox store.
     */
    public Store getStore() throws Exception {
        // Read directly without retry, unlike the session getter, and null after close.
        return store;
    }
    
    /** Returns the mailbox session for this account.
     */
    public Session getStandardMailboxSession() throws Exception {
        return withRetry("Get mailbox session", new Callable<Session>() {
            
            @Override
            public Session call() throws Exception {
                return standardMailboxSession;
            }
        });
    }
    
    @Override
    public boolean supportsExpunge() {
        // expunging is only supported for IMAP
        if (config.getMailboxProtocol() == MailboxProtocol.IMAP) return true;
        return false;
    }
    
    public String getUsername() {
        return username;
    }
    
    /**
     * Label used only in retry action descriptions; any non-IMAP protocol reads as POP.
     */
    private String getFolderTypeName() {
        return config.getMailboxProtocol() == MailboxProtocol.IMAP ? "IMAP" : "POP";
    }
    
    @Override
    public void close() {
        synchronized (connectionLock) {
            // tidy up the temp folders
            for (StandardMailboxFolder tempMailboxFolder : tempMailboxFolders.values()) {
                try {
                    Folder folder = tempMailboxFolder.getFolder();
                    
                    synchronized (folder) {
                        if (folder != null && folder.isOpen()) {
                            folder.close(false);
                        }
                        
                        if (folder.exists()) {
                            folder.delete(true);
                        }
                    }
                }
                catch (Exception e) {
                    // A missing temp folder is expected when it was already removed, so only other
                    // errors are logged.
                    if (!(e instanceof FolderNotFoundException)) LOG.error(e.getLocalizedMessage(), e);
                }
            }
            tempMailboxFolders.clear();
            
            // close the folders
            for (StandardMailboxFolder mailboxFolder : mailboxFolders.values()) {
                try {
                    Folder folder = mailboxFolder.getFolder();
                    if (folder != null && folder.isOpen()) {
                        folder.close(false);
                    }
                }
                catch (Exception e) {
                    LOG.error(e.getLocalizedMessage(), e);
                }
            }
            try {defaultFolder.close(false);}catch (Exception e) { /* ignore if default folder is already closed */}
            mailboxFolders.clear();
            
            // Cleared under the same lock the monitor uses to check whether it is current, so the
            // monitor sees its replacement and exits.
            synchronized (openFolders) {
                openFolders.clear();
                stopInactiveFolderMonitor();
            }
            
            // close the store
            try {
                if (store != null) store.close();
            }
            catch (MessagingException e) {
                LOG.error(e.getLocalizedMessage(), e);
            }
            
            connected = false;
            // With the id null, any later event from the closed store is ignored by its listener
            // and isConnected reports false.
            connectionId = null;
            store = null;
            standardMailboxSession = null;
            defaultFolder = null;
        }
    }
    
    @Override
    public void closeFolders(String path) {
        synchronized (connectionLock) {
            for (Map.Entry<FolderMapKey, StandardMailboxFolder> entry : new ArrayList<>(mailboxFolders.entrySet())) {
                FolderMapKey key = entry.getKey();
                StandardMailboxFolder mailboxFolder = entry.getValue();
                
                if (MailboxFolder.folderMatchesPath(path, key.path)) {
                    try {
                        Folder folder = mailboxFolder.getFolder();
                        
                        synchronized (folder) {
                            if (folder != null && folder.isOpen()) {
                                folder.close(false);
                            }
                        }
                    }
                    catch (Exception e) {
                        LOG.debug(e.getLocalizedMessage(), e);
                    }
                    mailboxFolders.remove(key);
                    openFolders.remove(mailboxFolder);
                    monitorFolderInactivity();
                }
            }
        }
    }
    
    /**
     * Returns a store handle by full name; the folder need not exist on the server.
     */
    Folder getFolder(String fullFolderName, FolderAccessMode accessMode) throws Exception {
        return store.getFolder(fullFolderName);
    }
    
    /**
     * The key is rebuilt from the folder's full name and access mode, so it must match the key
     * used when the folder was registered. Temp folders are tracked only in their own map.
     */
    void removeDeletedFolder(StandardMailboxFolder folder) throws Exception {
        synchronized (connectionLock) {
            FolderMapKey key = new FolderMapKey(folder.getFullName(), folder.getAccessMode());
            
            if (folder.isTempFolder()) {
                tempMailboxFolders.remove(key);
            }
            else {
                mailboxFolders.remove(key);
                openFolders.remove(folder);
                monitorFolderInactivity();
            }
        }
    }
    
    /**
     * Picks the trash path of the first host pattern that matches, skipping the null fallback key
     * in the loop; HashMap order decides if several match. Example: host imap.example.com matches
     * none, so "Trash" is used. Returns null if the folder is missing or cannot hold both messages
     * and folders.
     */
    private StandardMailboxFolder getTrashFolder(FolderAccessMode accessMode) throws Exception {
        String folderPath = null;
        String mailboxHost = config.getMailboxHost();
        
        for (Map.Entry<String, String> entry : TRASH_FOLDER_PATHS.entrySet()) {
            if (entry.getKey() == null) continue;
            
            // mailbox providers are not uniform in how the trash folder is labelled
            String candidatePattern = StringUtils.createWildcardRegex(entry.getKey());
            if (mailboxHost.matches(candidatePattern)) {
                folderPath = entry.getValue();
                break;
            }
        }
        
        if (folderPath == null) {
            folderPath = TRASH_FOLDER_PATHS.get(null);
        }
        
        if (folderPath == null) return null;
        
        StandardMailboxFolder result = getStandardMailboxFolder(folderPath, accessMode);
        if (result == null) return null;
        
        Folder folder = result.getFolder();
        synchronized (folder) {
            int folderType = folder.getType();
            
            // Both flags are required: a type of HOLDS_MESSAGES alone gives null, while
            // HOLDS_MESSAGES | HOLDS_FOLDERS passes.
            if ((folderType & Folder.HOLDS_FOLDERS) == 0 || (folderType & Folder.HOLDS_MESSAGES) == 0) return null;
            return result;
        }
    }
    
    /**
     * Places the temp folder under the trash folder when one exists, otherwise at the top level,
     * and registers it as a READ_WRITE temp folder so close deletes it. The read-only trash lookup
     * also caches the trash folder wrapper.
     */
    StandardMailboxFolder createTempFolder() throws Exception {
        StandardMailboxFolder trashFolder = getTrashFolder(FolderAccessMode.READ_ONLY);
        boolean trashFolderExists = trashFolder != null;
        
        // This path is used only in the log message; the folder itself is resolved by name below.
        String folderPath = trashFolderExists ? trashFolder.getPath() + "/" + tempFolderName : tempFolderName;
        LOG.debug(String.format("Creating temp folder %s", folderPath));
        
        Folder tempFolder;
        
        if (trashFolderExists && trashFolder.exists()) {
            Folder trashFolderHandle = trashFolder.getFolder();
            synchronized (trashFolderHandle) {
                tempFolder = trashFolderHandle.getFolder(tempFolderName);
            }
        }
        else {
            tempFolder = store.getFolder(tempFolderName);
        }
        
        if (!tempFolder.exists()) {
            // Created to hold messages only, then unsubscribed where the server allows it.
            tempFolder.create(Folder.HOLDS_MESSAGES);
            
            try {
                tempFolder.setSubscribed(false);
            }
            catch (MethodNotSupportedException e) {
                // not all mailboxes support unsubscribing from a folder
            }
        }
        
        StandardMailboxFolder result = new StandardMailboxFolder(tempFolder, this, FolderAccessMode.READ_WRITE, true);
        
        FolderMapKey key = new FolderMapKey(tempFolder.getFullName(), FolderAccessMode.READ_WRITE);
        tempMailboxFolders.put(key, result);
        
        return result;
    }
    
    /**
     * Resolves through the cache and returns null rather than throwing when the folder does not
     * exist; the wrapper stays cached either way.
     */
    StandardMailboxFolder getStandardMailboxFolder(String fullFolderName, FolderAccessMode accessMode) throws Exception {
        return withRetry(String.format("Resolve %s folder '%s'", getFolderTypeName(), fullFolderName), new Callable<StandardMailboxFolder>() {
            @Override
            public StandardMailboxFolder call() throws Exception {
                StandardMailboxFolder folder = folderToStandardFolder(getFolder(fullFolderName, accessMode), accessMode);
                return folder != null && folder.exists() ? folder : null;
            }
        });
    }
    
    /**
     * One wrapper per full name and access mode, so the same folder in two modes gets two
     * wrappers. A new wrapper re-evaluates the monitor, which starts only if some folder is open.
     */
    StandardMailboxFolder folderToStandardFolder(Folder folder, FolderAccessMode accessMode) throws Exception {
        if (folder == null) return null;
        
        FolderMapKey key = new FolderMapKey(folder.getFullName(), accessMode);
        StandardMailboxFolder result = mailboxFolders.get(key);
        
        if (result == null) {
            result = new StandardMailboxFolder(folder, this, accessMode, false);
            mailboxFolders.put(key, result);
            monitorFolderInactivity();
        }
        
        return result;
    }
    
    @Override
    public MailboxFolder createChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
        // Creates the folder under the store's default (root) folder.
        return createChildFolder(defaultFolder, folderName, accessMode);
    }
    
    /**
     * An existing folder is reused; otherwise it is created to hold both messages and folders, and
     * a false result from create raises an exception.
     */
    MailboxFolder createChildFolder(Folder parentFolder, String folderName, FolderAccessMode accessMode) throws Exception {
        return withRetry(String.format("Create %s folder '%s'", getFolderTypeName(), folderName), new Callable<MailboxFolder>() {
            @Override
            public MailboxFolder call() throws Exception {
                Folder folder;
                synchronized (parentFolder) {
                    folder = parentFolder.getFolder(folderName);
                }
                
                synchronized (folder) {
                    // create the folder if it does not exist
                    if (!folder.exists() && !folder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS)) throw new Exception("Folder creation failed");
                }
                
                return folderToStandardFolder(folder, accessMode);
            }
        });
    }
    
    @Override
    public MailboxFolder[] getChildFolders(FolderAccessMode accessMode) throws Exception {
        return withRetry(String.format("List %s mailbox folders", getFolderTypeName()), new Callable<MailboxFolder[]>() {
            @Override
            public MailboxFolder[] call() throws Exception {
                return getChildFolders((Folder)null, accessMode);
            }
        });
    }
    
    /**
     * A null parent lists the root folder. A parent that cannot hold folders gives an empty array,
     * and children holding neither messages nor folders are skipped.
     */
    MailboxFolder[] getChildFolders(Folder parentFolder, FolderAccessMode accessMode) throws Exception {
        List<MailboxFolder> result = new ArrayList<>();
        
        Folder[] childFolders = null;
        
        if (parentFolder == null) {
            childFolders = store.getDefaultFolder().list();
        }
        else {
            synchronized (parentFolder) {
                int type = parentFolder.getType();
                
                if ((type & Folder.HOLDS_FOLDERS) != 0) {
                    childFolders = parentFolder.list();
                }
            }
        }
        
        if (childFolders != null) {
            for (Folder childFolder : childFolders) {
                synchronized (childFolder) {
                    int type = childFolder.getType();
                    
                    if ((type & (Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES)) != 0) {
                        result.add(folderToStandardFolder(childFolder, accessMode));
                    }
                }
            }
        }
        
        return result.toArray(new MailboxFolder[result.size()]);
    }
    
    @Override
    public MailboxFolder getChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
        return withRetry(String.format("Get %s folder '%s'", getFolderTypeName(), folderName), new Callable<MailboxFolder>() {
            @Override
            public MailboxFolder call() throws Exception {
                return getChildFolder(folderName, (Folder)null, accessMode);
            }
        });
    }
    
    /**
     * With a null parent the name is looked up from the store root as a full name; returns null
     * when the folder does not exist.
     */
    MailboxFolder getChildFolder(String folderName, Folder parentFolder, FolderAccessMode accessMode) throws Exception {
        Folder childFolder;
        
        if (parentFolder == null) {
            childFolder = store.getFolder(folderName);
        }
        else {
            synchronized (parentFolder) {
                childFolder = parentFolder.getFolder(folderName);
            }
        }
        
        return childFolder.exists() ? folderToStandardFolder(childFolder, accessMode) : null;
    }
    
    @Override
    public MailboxFolder[] getMailboxFolders(String folderPath, FolderAccessMode accessMode) throws Exception {
        return withRetry(String.format("Resolve %s mailbox folders matching '%s'", getFolderTypeName(), folderPath), new Callable<MailboxFolder[]>() {
            @Override
            public MailboxFolder[] call() throws Exception {
                if (store instanceof POP3Store || !folderPath.contains("*")) {
                    StandardMailboxFolder result = getStandardMailboxFolder(folderPath, resolveAccessMode(accessMode));
                    if (result != null) return new MailboxFolder[] {result};
                    if (store instanceof POP3Store) throw new MailboxFolderNotFoundException(folderPath);
                }
                return StandardMailbox.super.getMailboxFolders(folderPath, accessMode);
            }
        });
    }
    
    static {
        TRASH_FOLDER_PATHS.put("*.office365.com", "Deleted Items");
        TRASH_FOLDER_PATHS.put("*.gmail.com", "[Gmail]/Trash");
        TRASH_FOLDER_PATHS.put("*.mail.google.com", "[Gmail]/Trash");
        TRASH_FOLDER_PATHS.put(null, "Trash");
    }
    
    /**
     * Cache key with value equality on path and access mode; both fields may be null, as
     * Objects.equals and Objects.hash allow it.
     */
    private static class FolderMapKey {
        
        private final String path;
        private final FolderAccessMode accessMode;
        
        public FolderMapKey(String path, FolderAccessMode accessMode) {
            this.path = path;
            this.accessMode = accessMode;
        }
        
        @Override
        public boolean equals(Object other) {
            if (other instanceof FolderMapKey && Objects.equals(((FolderMapKey)other).path, this.path) && Objects.equals(((FolderMapKey)other).accessMode, this.accessMode)) return true;
            return false;
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(path, accessMode);
        }
    }
    
    /* manage and monitor of folders based upon their last activity */
    
    public void monitorFolderInactivity() {
        synchronized (openFolders) {
            if (openFolders.isEmpty()) {
                stopInactiveFolderMonitor();
                return;
            }
            
            if (inactiveFolderMonitor != null && inactiveFolderMonitor.isAlive()) return;
            
            inactiveFolderMonitor = new InactiveFolderMonitor();
            inactiveFolderMonitor.start();
        }
    }
    
    /**
     * The interrupted thread also sees that it is no longer current and exits its loop.
     */
    private void stopInactiveFolderMonitor() {
        synchronized (openFolders) {
            if (inactiveFolderMonitor != null) {
                inactiveFolderMonitor.interrupt();
                inactiveFolderMonitor = null;
            }
        }
    }
    
    /**
     * Daemon thread that checks open folders every five seconds. Each folder is first asked to
     * close if inactive; otherwise it is idled when neither its activity nor this thread's last
     * idle on it falls within the keep-alive interval. It exits when interrupted, replaced, or
     * when no folder is open.
     */
    private class InactiveFolderMonitor extends Thread {
        
        private static final long INACTIVE_FOLDER_CHECK_DELAY = 5000;
        private final Map<StandardMailboxFolder, Long> lastIdleTimes = new HashMap<>();
        
        InactiveFolderMonitor() {
            super("Mailbox folder monitor");
            setDaemon(true);
        }
        
        /**
         * Read under the same lock as every write of the field, so a replaced monitor stops on its
         * next loop check.
         */
        private boolean isCurrentMonitor() {
            synchronized (openFolders) {
                return inactiveFolderMonitor == this;
            }
        }
        
        @Override
        public void run() {
            try {
                while (!isInterrupted() && isCurrentMonitor()) {
                    // The preference is in seconds and is reread each pass, so a change takes
                    // effect on the next check.
                    long idleKeepAliveInterval = EmailPreferences.getStore().getInt(EmailPreferences.MAILBOX_IDLE_KEEP_ALIVE_INTERVAL) * 1000L;
                    
                    List<StandardMailboxFolder> folders;
                    synchronized (openFolders) {
                        // make an explicit copy so that we don't have to maintain the lock on the set while checking the folders
                        if (openFolders.isEmpty()) break;
                        folders = new ArrayList<>(openFolders);
                    }
                    
                    for (StandardMailboxFolder folder : folders) {
                        if (isInterrupted()) return;
                        
                        try {
                            if (folder.closeIfInactive()) continue;

                            // a recent idle call on this folder also counts as activity
                            long lastActivityTime = Math.max(folder.getLastActivityTime(), lastIdleTimes.getOrDefault(folder, 0L));
                            if (System.currentTimeMillis() - lastActivityTime >= idleKeepAliveInterval) {
                                // keep the connection alive
                                folder.idle();
                                lastIdleTimes.put(folder, System.currentTimeMillis());
                            }
                        }
                        catch (InterruptedException e) {
                            // An interrupt during close or idle ends the thread immediately.
                            return;
                        }
                        catch (Exception e) {
                            // A failing folder is dropped from the open set so later passes skip
                            // it; the error is logged.
                            openFolders.remove(folder);
                            LOG.error(e.getLocalizedMessage(), e);
                        }
                    }
                    
                    synchronized (openFolders) {
                        // Checked again because closes during this pass may have emptied the set.
                        if (openFolders.isEmpty()) break;
                    }
                    
                    try {
                        Thread.sleep(INACTIVE_FOLDER_CHECK_DELAY);
                    }
                    catch (InterruptedException e) {
                        break;
                    }
                }
            }
            finally {
                synchronized (openFolders) {
                    // The field is cleared only if it still points to this thread, so a newer
                    // monitor started meanwhile is kept.
                    if (inactiveFolderMonitor == this) inactiveFolderMonitor = null;
                }
            }
        }
    }
}

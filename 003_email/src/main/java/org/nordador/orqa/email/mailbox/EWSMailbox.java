/*
 * Connects to an Exchange mailbox through the EWS library and presents its folders as
 * MailboxFolder objects. The constructor builds one ExchangeService, authorised by an OAuth bearer
 * token or by basic credentials, and checks it by binding the message folder root; every later
 * call shares that service. The public folder methods bind the root and delegate to package-level
 * overloads that take an explicit parent Folder. Folder searches are shallow, covering only direct
 * children. The mailbox's SMTP address is resolved on first request and cached.
 */
package org.nordador.orqa.email.mailbox;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.misc.IdFormat;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.folder.ContactsFolder;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.folder.SearchFolder;
import microsoft.exchange.webservices.data.core.service.folder.TasksFolder;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.id.AlternateId;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.email.BufferedLogger;
import org.nordador.orqa.email.EmailConfig;
import org.nordador.orqa.email.EmailSession;
import org.nordador.orqa.email.enums.AuthenticationMechanism;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.oauth.OAuthScope;
import org.nordador.orqa.oauth.OAuthToken;
import org.nordador.orqa.oauth.OAuthUtils;

/**
 * Implementation of {@link Mailbox} for mailboxes which have MS Exchange Web Services enabled.  Serves as a wrapper
 * class for the MS EWS JAPI Library, held in {@link #service}.
 *
 */
public class EWSMailbox extends Mailbox {
    
    private static final Logger LOG = BufferedLogger.getLogger(EWSMailbox.class);
    
    /**
     * Page size for folder listings; getChildFolders fetches children in pages of this many and
     * keeps paging until the server reports no more.
     */
    static final int MAX_PAGE_SIZE = 1000;
    
    /** MS Exchange server library; built anew by reconnect once closed. */
    private ExchangeService service;
    private final EmailConfig config;
    private boolean closed = false;
    
    /**
     * Kept exactly as configured, including any DOMAIN\ prefix; it is not the address returned by
     * getEmailAddress.
     */
    private final String username;
    
    /** Email address associated with mailbox */
    private String smtpAddress;

    /**
     * Constructor
     * 
     * @param session Email Session instance
     * @param config Config instance
     * @throws Exception 
     */
    public EWSMailbox(EmailSession session, EmailConfig config) throws Exception {
        // The access mode is passed to the superclass before the service is built. If
        // getExchangeServer throws, the constructor fails and no mailbox is created.
        super(session, config.getMailboxDefaultAccessMode());
        this.service = getExchangeServer(config);
        this.username = config.getMailboxUsername();
        this.config = config;
    }

    /**
     * Generate instance of an Exchange server library, to be used to interact with a remote mail server.
     * 
     * @param config
     * @return
     * @throws Exception
     */
    public static ExchangeService getExchangeServer(EmailConfig config) throws Exception {
        // Only XOAUTH2 takes the token path; any other mechanism, including PASSWORD, uses basic
        // credentials.
        if (config.getMailboxAuthMechanism() == AuthenticationMechanism.XOAUTH2) {
        	// Requests a token scoped to EWS. The token's target user, not the configured
        	// username, is then used to route the request.
        	OAuthToken oauthToken = OAuthUtils.authorise(config.getMailboxUsername(), config.getMailboxPassword(),
        	        config.getMailboxDomain(), Arrays.asList(OAuthScope.EWS),
        			config.getMailboxOAuthStore(), config.getMailboxOAuthSecretId());
        	return getExchangeServiceWithOauth(config.getMailboxHost(), oauthToken.getTargetUser(), oauthToken.getAccessToken());
        } else {
        	return getExchangeService(config.getMailboxHost(), config.getMailboxUsername(), 
        			config.getMailboxPassword());
        }
    }

    /**
     * Generate an {@link ExchangeService} instance, using OAuth.
     * @param server the server address and path for mail
     * @param username username
     * @param oauthToken OAuthToken instance
     * @return Compiled Exchange Service instance
     * @throws Exception
     */
    private static ExchangeService getExchangeServiceWithOauth(String server, String username, String oauthToken) 
            throws Exception {
        // Both factory methods target the same Exchange2010_SP2 schema version, whichever way they
        // authenticate.
        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        // With OAuth, no credentials object is set; authorisation travels only as this bearer
        // header on each request.
        service.getHttpHeaders().put("Authorization", "Bearer " + oauthToken);
        // The anchor mailbox header routes requests to the mailbox of the token's target user.
        service.getHttpHeaders().put("X-AnchorMailbox", username);
        service.setUrl(getServerUri(server));
        // Binding the root folder makes a server round trip. A wrong URL, token or password
        // therefore fails here, during construction, instead of on first use; the bound folder
        // itself is discarded.
        Folder.bind(service, WellKnownFolderName.MsgFolderRoot);
        return service;
    }

    /**
     * Generate an {@link ExchangeService} instance using basic authentication
     * @param server the server address and path for mail
     * @param username username
     * @param password password
     * @return Compiled Exchange Service instance
     * @throws Exception
     */
    private static ExchangeService getExchangeService(String server, String username, String password) throws Exception {
        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        WebCredentials credentials;
        if (username.contains("\\")) {
            String domain = username.substring(0, username.indexOf("\\"));
            String user = username.substring(username.indexOf("\\") + 1);
            credentials = new WebCredentials(user, password, domain);
        } else {
            credentials = new WebCredentials(username, password);
        }
        service.setCredentials(credentials);
        service.setUrl(getServerUri(server));
        // Checks the connection at once, as on the OAuth path.
        Folder.bind(service, WellKnownFolderName.MsgFolderRoot);
        return service;
    }
    
    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return Email address associated with mailbox
     */
    public String getEmailAddress() {
        // Resolved only while smtpAddress is null. After one success the cached value is returned
        // with no further server calls.
        try {
            if (smtpAddress == null) {
                // Gets the inbox's EWS id to ask the server which mailbox owns it.
                String inboxId = Folder.bind(service, WellKnownFolderName.Inbox).getId().getUniqueId();
                // Converts the id from EwsId to EwsId, only to read the mailbox address the server
                // attaches to the result.
                smtpAddress = ((AlternateId) service.convertId(
                        new AlternateId(IdFormat.EwsId, inboxId, "a@a.a")
                        , IdFormat.EwsId)).getMailbox();
            }
            return smtpAddress;
        } catch (Exception e) {
        	LOG.error(e.getLocalizedMessage(), e);
            // On any failure the error is logged and null returned. smtpAddress stays null, so the
            // next call tries again.
            return null;
        }
    }
    
    /**
     * Generate a server URI
     * @param server server web address
     * @return server URI
     * @throws URISyntaxException
     */
    private static URI getServerUri(String server) throws URISyntaxException {
        // An empty server string is rejected at once with URISyntaxException.
        if (server.isEmpty()) {
            throw new URISyntaxException(server, server);
        }
        if (!server.startsWith("http")) {
            server = "https://" + server;
        }
        // A bare host or base URL gets the standard /EWS/Exchange.asmx path. A value that already
        // ends in .asmx is used unchanged.
        if (!server.trim().endsWith(".asmx")) {
            server = server + "/EWS/Exchange.asmx";
        }
        return new URI(server);
    }
    
    /**
     * @return MS Exchange Server library 
     */
    ExchangeService getService() {
        // Package-private so classes in this package, such as EWSMailboxFolder, can issue requests
        // through the same authorised service.
        return service;
    }


    /* 
     * (non-Javadoc)
     * @see Mailbox#isConnected(boolean)
     */
    @Override
    public boolean isConnected(boolean test) {
        if (closed)
            return false;
        try {
            // A closed mailbox is not connected. Otherwise, with test false no request is sent and
            // true is returned; only test true checks the server, by binding the root.
            if (test) {
                Folder.bind(service, WellKnownFolderName.MsgFolderRoot);
            }
            // Any exception from the bind counts as disconnected rather than being passed on.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /* 
     * (non-Javadoc)
     * @see Mailbox#close()
     */
    @Override
    public void close() {
        // Closes the single shared service, so any folder created by this mailbox can no longer
        // reach the server afterwards; its messages reconnect through reconnect.
        closed = true;
        service.close();
    }

    /**
     * A closed mailbox connects again with a new service, for the message handles it gave out.
     */
    synchronized void reconnect() throws Exception {
        if (closed) {
            service = getExchangeServer(config);
            closed = false;
        }
    }

    /* 
     * (non-Javadoc)
     * @see Mailbox#closeFolders(String)
     */
    @Override
    public void closeFolders(String path) {}

    /* 
     * (non-Javadoc)
     * @see Mailbox#getChildFolder(String, FolderAccessMode)
     */
    @Override
    public MailboxFolder getChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
        // Searches only the top level under the message folder root.
        return getChildFolder(folderName, Folder.bind(service, WellKnownFolderName.MsgFolderRoot), accessMode);
    }
    
    /**
     * Get a child folder under a specified folder
     * 
     * @param folderName name of folder
     * @param searchRoot folder under which to look
     * @param accessMode accessMode for new folder instance
     * @return Instance of child folder
     * @throws Exception
     */
    MailboxFolder getChildFolder(String folderName, Folder searchRoot, FolderAccessMode accessMode) throws Exception {
        // A page size of 1 means only one match is fetched, even if several folders share the
        // display name.
        FolderView view = new FolderView(1);
        // Shallow traversal limits the search to direct children of searchRoot, so nested folders
        // of the same name are not found.
        view.setTraversal(FolderTraversal.Shallow);
        PropertySet viewPropertySet = new PropertySet(BasePropertySet.IdOnly);
        viewPropertySet.add(FolderSchema.DisplayName);
        view.setPropertySet(viewPropertySet);

        SearchFilter filter = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName);
        FindFoldersResults searchResult = service.findFolders(searchRoot.getId(), filter, view);
        // Returns null, not an exception, when no child has that display name.
        return searchResult.getTotalCount() > 0 ? new EWSMailboxFolder(searchResult.iterator().next(), this, accessMode) : null;
    }

    /* 
     * (non-Javadoc)
     * @see Mailbox#createChildFolder(String, FolderAccessMode)
     */
    @Override
    public MailboxFolder createChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
        return createChildFolder(folderName, Folder.bind(service, WellKnownFolderName.MsgFolderRoot), accessMode);
    }
    
    /**
     * Create a child folder under a specified parent
     * @param folderName name of new folder
     * @param parentFolder parent folder which will contain new folder
     * @param accessMode access mode for new folder instance
     * @return Instance of new folder
     * @throws Exception 
     */
    MailboxFolder createChildFolder(String folderName, Folder parentFolder, FolderAccessMode accessMode) throws Exception {
        // The folder is created on the server only when save runs against the parent's id; before
        // that it exists only locally.
        Folder folder = new Folder(service);
        folder.setDisplayName(folderName);
        // If a sibling with this name already exists, the server's error from save reaches the
        // caller.
        folder.save(parentFolder.getId());
        return new EWSMailboxFolder(folder, this, accessMode);
    }

    /* 
     * (non-Javadoc)
     * @see Mailbox#getChildFolders(FolderAccessMode)
     */
    @Override
    public MailboxFolder[] getChildFolders(FolderAccessMode accessMode) throws Exception {
        return getChildFolders(Folder.bind(service, WellKnownFolderName.MsgFolderRoot), accessMode);
    }
    
    /**
     * Get all children of a specified folder
     * @param searchRoot folder under which to look
     * @param accessMode Access Mode Settings
     * @return Array of folders
     * @throws Exception
     */
    MailboxFolder[] getChildFolders(Folder searchRoot, FolderAccessMode accessMode) throws Exception {
        List<MailboxFolder> childFolders = new ArrayList<>();
        // Requests full pages of MAX_PAGE_SIZE with only ids and display names, which keeps each
        // response small.
        FolderView view = new FolderView(MAX_PAGE_SIZE);
        view.setTraversal(FolderTraversal.Shallow);
        PropertySet viewPropertySet = new PropertySet(BasePropertySet.IdOnly);
        viewPropertySet.add(FolderSchema.DisplayName);
        view.setPropertySet(viewPropertySet);

        // MAPI property 0x10F4 marks hidden folders; only visible ones are listed
        ExtendedPropertyDefinition hiddenProperty = new ExtendedPropertyDefinition(0x10F4, MapiPropertyType.Boolean);
        // Wraps the single hidden-folder condition in a filter collection before passing it to
        // findFolders.
        SearchFilter.SearchFilterCollection filter = new SearchFilter.SearchFilterCollection();
        filter.add(new SearchFilter.IsEqualTo(hiddenProperty, false));

        // Stays null for the first request, so paging starts at the view's default offset.
        FindFoldersResults searchResult = null;
        do {
            if (searchResult != null) {
                // Each later page starts where the server says the previous one ended. For
                // example, with MAX_PAGE_SIZE 1000 and 2500 folders, three requests are made.
                view.setOffset(searchResult.getNextPageOffset());                        
            }
    
            searchResult = service.findFolders(searchRoot.getId(), filter, view);
    
            for (Folder folder : searchResult) {
                // Calendar, contacts, tasks and search folders are skipped, so only mail folders
                // are returned.
                if (!(folder instanceof CalendarFolder) && !(folder instanceof ContactsFolder)
                        && !(folder instanceof TasksFolder) && !(folder instanceof SearchFolder)) {
                    childFolders.add(new EWSMailboxFolder(folder, this, accessMode));
                }
            } 
        } while (searchResult.isMoreAvailable());

        // Returns an empty array, never null, when no visible mail folders exist.
        return childFolders.toArray(new MailboxFolder[childFolders.size()]);
    }

}

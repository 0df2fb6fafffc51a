/*
 * Mailbox implementation backed by a Microsoft Graph client acting as the signed-in user ("me").
 * The constructor builds the client from the config, which must use XOAUTH2, and immediately
 * fetches the user's mail address, so construction fails if Graph is unreachable. Folder listing,
 * lookup and creation all pass through private helpers run inside withRetry. A null parent means
 * the top-level mailFolders collection; otherwise the parent's childFolders collection is used.
 * Access tokens come from the nested OAuthTokenCredential, which caches one MSAL result until it
 * expires.
 */
package org.nordador.orqa.email.mailbox;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.implementation.MsalToken;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.MailFolderCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.email.EmailConfig;
import org.nordador.orqa.email.EmailSession;
import org.nordador.orqa.email.enums.AuthenticationMechanism;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.oauth.OAuthScope;
import org.nordador.orqa.oauth.authenticator.MsalOAuthAuthenticator;

import reactor.core.publisher.Mono;

public class GraphMailbox extends Mailbox {
	private static final String GRAPH_DOMAIN = "graph.microsoft.com";
	/**
	 * Sent as the $top query parameter for folder listings. Only that one response page is read,
	 * so at most 999 folders per level are seen.
	 */
	protected static final int MAX_PAGE_SIZE = 999; //maximum page size

	private final GraphServiceClient graphClient;
	private final String username;
	private String emailAddress;

	public GraphMailbox(EmailSession session, EmailConfig config) throws Exception {
		super(session, config.getMailboxDefaultAccessMode());

		this.graphClient = getGraphClient(config);
		this.username = config.getMailboxUsername();
		// A network round trip made once; the address is not refreshed afterwards.
		this.emailAddress = graphClient.me().get().getMail();
	}

	/**
	 * Any mechanism other than XOAUTH2 throws UnsupportedOperationException; the client requests
	 * the scopes that MsalOAuthAuthenticator lists for GRAPH.
	 */
	public static GraphServiceClient getGraphClient(EmailConfig mailboxConfig) {
		if (mailboxConfig.getMailboxAuthMechanism() == AuthenticationMechanism.XOAUTH2) {
			var oauthCredential = new OAuthTokenCredential(mailboxConfig.getMailboxUsername(), mailboxConfig.getMailboxPassword(), mailboxConfig.getMailboxOAuthStore(), mailboxConfig.getMailboxOAuthSecretId());
			return new GraphServiceClient(oauthCredential, MsalOAuthAuthenticator.getScopes(OAuthScope.GRAPH).toArray(new String[0]));
		}
		throw new UnsupportedOperationException("Only OAuth authentication is supported for Microsoft Graph");
	}

	/**
	 * The address is discarded; the call exists only so that a failed request propagates as an
	 * exception.
	 */
	public static void testConnection(GraphServiceClient graphClient) throws Exception {
		graphClient.me().get().getMail();
	}

	public String getUsername() {
		return username;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	GraphServiceClient getGraphClient() {
		return graphClient;
	}

	@Override
	public boolean isConnected(boolean test) {
		// With test false this returns true without contacting the server; with test true any
		// exception from the live request gives false.
		try {
			if (test) {
				testConnection(graphClient);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void close() {
		// no-op
	}

	@Override
	public void closeFolders(String path) {
		// no-op
	}

	@Override
	public MailboxFolder getChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
		return getChildFolder(null, folderName, accessMode);
	}

	@Override
	public MailboxFolder[] getChildFolders(FolderAccessMode accessMode) throws Exception {
		return getChildFolders(null, accessMode);
	}
	
	/**
	 * Returns the first folder whose display name matches exactly, or null when none does.
	 */
	MailboxFolder getChildFolder(GraphMailboxFolder parentFolder, String name, FolderAccessMode accessMode) throws Exception {
		MailboxFolder[] childFolders = getChildFolders(parentFolder, name, accessMode);
		return (childFolders.length != 0 ? childFolders[0] : null);
	}

	MailboxFolder[] getChildFolders(GraphMailboxFolder parentFolder, FolderAccessMode accessMode) throws Exception {
		return getChildFolders(parentFolder, null, accessMode);
	}

	@Override
	public MailboxFolder createChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
		return createChildFolder(null, folderName, accessMode);
	}
	
	MailboxFolder createChildFolder(GraphMailboxFolder parentFolder, String name, FolderAccessMode accessMode) throws Exception {
		// Creates a visible folder. With no parent folder id it is posted to the top-level
		// collection and flagged as top-level, otherwise it is posted under that parent's
		// childFolders.
		return withRetry(String.format("Create Graph folder '%s'", name), new Callable<MailboxFolder>() {
			@Override
			public MailboxFolder call() throws Exception {
				MailFolder newFolder = new MailFolder();
				newFolder.setDisplayName(name);
				newFolder.setIsHidden(false);

				MailFolder resultFolder;
				final String parentFolderId = (parentFolder != null ? parentFolder.getFolderId() : null);
				final boolean topLevelFolder = parentFolderId == null;
				if (topLevelFolder) {
					resultFolder = graphClient.me().mailFolders().post(newFolder);
				} else {
					resultFolder = graphClient.me().mailFolders().byMailFolderId(parentFolderId).childFolders().post(newFolder);
				}

				return new GraphMailboxFolder(resultFolder, parentFolder, topLevelFolder, GraphMailbox.this, accessMode);
			}
		});
	}

	/**
	 * With a null name every folder on the page is returned. With a name, the result is a
	 * one-element array holding the first case-sensitive display-name match ("Inbox" does not
	 * match "inbox"), or an empty array.
	 */
	private MailboxFolder[] getChildFolders(GraphMailboxFolder parentFolder, String name, FolderAccessMode accessMode) throws Exception {
		return withRetry("List Graph child folders", new Callable<MailboxFolder[]>() {
			@Override
			public MailboxFolder[] call() throws Exception {
				MailFolderCollectionResponse mailFolderResponse;
				final String parentFolderId = (parentFolder != null ? parentFolder.getFolderId() : null);
				if (parentFolderId == null) {
					mailFolderResponse = graphClient.me().mailFolders().get(requestConfig -> {
						requestConfig.queryParameters.top = MAX_PAGE_SIZE;
					});
				} else {
					mailFolderResponse = graphClient.me().mailFolders().byMailFolderId(parentFolderId).childFolders().get(requestConfig -> {
						requestConfig.queryParameters.top = MAX_PAGE_SIZE;
					});
				}

				final boolean topLevelFolder = parentFolderId == null;
				List<MailFolder> mailFolders = mailFolderResponse.getValue();
				if (name != null) {
					for (MailFolder mailFolder : mailFolderResponse.getValue()) {
						if (name.equals(mailFolder.getDisplayName())) {
							return new MailboxFolder[] { new GraphMailboxFolder(mailFolder, parentFolder, topLevelFolder, GraphMailbox.this, accessMode) };
						}
					}
					return new MailboxFolder[0];
				}

				MailboxFolder[] result = new MailboxFolder[mailFolders.size()];
				for (int i = 0;i < mailFolders.size(); i++) {
					result[i] = new GraphMailboxFolder(mailFolders.get(i), parentFolder, topLevelFolder, GraphMailbox.this, accessMode);
				}
				return result;
			}
		});
	}

	/**
	 * TokenCredential handed to the Graph client; the cached oauthResult field is the only state
	 * that changes after construction.
	 */
	private static class OAuthTokenCredential implements TokenCredential	{
		private final String username;
		private final String password;
		private final String store;
		private final String secretId;

		private IAuthenticationResult oauthResult;

		public OAuthTokenCredential(String username, String password, String store, String secretId) {
			this.username = username;
			this.password = password;
			this.store = store;
			this.secretId = secretId;
		}

		@Override
		public Mono<AccessToken> getToken(TokenRequestContext request) {
			try {
				// A result whose expiry time has passed is dropped, so the next step fetches a new
				// one. A result that is still valid is reused for every request.
				if (oauthResult != null && oauthResult.expiresOnDate().before(new Date())) {
					// cached oauthResult no longer valid
					oauthResult = null;
				}

				if (oauthResult == null) {
					// The scopes in the request context are ignored; a credential is always
					// obtained for the GRAPH scope and domain.
					oauthResult = new MsalOAuthAuthenticator().getLibraryTypedOAuthCredential(username, password, GRAPH_DOMAIN, Arrays.asList(OAuthScope.GRAPH), store, secretId);
				}
				return Mono.just(new MsalToken(oauthResult));
			} catch (Exception e) {
				// Failures are returned as an error Mono rather than thrown, so the client sees
				// them through the reactive result.
				return Mono.error(e);
			}
		}
	}
}

/*
 * Sends email through an Exchange Web Services connection that EWSMailbox creates when the object
 * is built. Each send runs inside withRetry and builds a fresh EmailMessage, so a failed attempt
 * never reuses a half-built message. The message gets recipients, subject, body and attachments,
 * and then send is called. Addresses are parsed with Jakarta Mail and converted to EWS addresses.
 * HTML bodies given as DOM nodes can reference attachments as inline images.
 */
package org.nordador.orqa.email.outgoing;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.email.EmailConfig;
import org.nordador.orqa.email.EmailHtml;
import org.nordador.orqa.email.mailbox.EWSMailbox;
import org.w3c.dom.Node;

/**
 * Sends emails via Microsoft Exchange Web Services.
 */
public class EWSOutgoingMailServer extends OutgoingMailServer {

	/**
	 * Created once in the constructor and used by every send and every connectivity check until
	 * close releases it.
	 */
	private final ExchangeService service;

	public EWSOutgoingMailServer(EmailConfig config) throws Exception {
		this.service = EWSMailbox.getExchangeServer(config);
	}

	@Override
	public boolean isConnected(boolean test) {
		try {
			// Binding the root folder succeeds only if the service is reachable
			Folder.bind(service, WellKnownFolderName.MsgFolderRoot);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void close() {
		service.close();
	}

	/**
	 * Copies the display name, which may be null, and the bare address; a null input maps to null.
	 */
	private static EmailAddress internetAddressToEWSAddress(InternetAddress address) throws AddressException {
		if (address == null) {
			return null;
		}
		String name = address.getPersonal();
		String smtpAddress = address.getAddress();
		return new EmailAddress(name, smtpAddress);
	}

	private static List<EmailAddress> parseAddressList(String addressList) throws AddressException {
		List<EmailAddress> result = new ArrayList<>();
		for (InternetAddress address : InternetAddress.parse(addressList)) {
			result.add(internetAddressToEWSAddress(address));
		}
		return result;
	}

	@Override
	public void sendMessage(String to, String cc, String bcc, String subject, List<IFileStore> attachments, Object contents) throws Exception {
		withRetry("Send email via EWS", new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				EmailMessage message = new EmailMessage(service);

				// A null or blank recipient string leaves that recipient field empty instead of
				// being parsed.
				if (to != null && !to.trim().isEmpty()) {
					message.getToRecipients().addEmailRange(parseAddressList(to).iterator());
				}

				if (cc != null && !cc.trim().isEmpty()) {
					message.getCcRecipients().addEmailRange(parseAddressList(cc).iterator());
				}

				if (bcc != null && !bcc.trim().isEmpty()) {
					message.getBccRecipients().addEmailRange(parseAddressList(bcc).iterator());
				}

				message.setSubject(subject);

				// A DOM Node is serialised as HTML; any other object is sent as plain text through
				// toString.
				boolean html = contents instanceof Node;
				if (html) {
					message.setBody(new MessageBody(BodyType.HTML, EmailHtml.toString((Node) contents)));
				} else {
					message.setBody(new MessageBody(BodyType.Text, contents.toString()));
				}

				if (attachments != null && !attachments.isEmpty()) {
					for (IFileStore attachment : attachments) {
						// toLocalFile with no options returns a File only when the store maps to a
						// local file; otherwise it returns null and the content is streamed
						// instead.
						File localFile = attachment.toLocalFile(0, null);

						FileAttachment ewsAttachment;
						if (localFile != null) {
							ewsAttachment = message.getAttachments().addFileAttachment(localFile.getAbsolutePath());
						} else {
							// A non-local store is copied into memory in 8 KB chunks, so the whole
							// attachment is held as one byte array named after the store.
							byte[] buffer = new byte[8192];
							ByteArrayOutputStream fileCache = new ByteArrayOutputStream();
							try (InputStream fileInputStream = attachment.openInputStream(0, null);) {
								int bytesRead;
								while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
									fileCache.write(buffer, 0, bytesRead);
								}
							}
							ewsAttachment = message.getAttachments().addFileAttachment(attachment.getName(), fileCache.toByteArray());
						}

						// Only HTML bodies can reference attachments. A non-null content id marks
						// this attachment inline, so the body's image uses it instead of it
						// appearing as a separate file.
						String imageCid = html ? EmailHtml.getImageCid((Node) contents, attachment) : null;
						if (imageCid != null) {
							ewsAttachment.setIsInline(true);
							ewsAttachment.setContentId(imageCid);
						}
					}
				}

				message.send();
				return null;
			}
		});
	}
}

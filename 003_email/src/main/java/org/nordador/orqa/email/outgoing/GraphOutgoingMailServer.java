/*
 * Sends email through Microsoft Graph as the signed-in user, with a client built once from the
 * configuration. No connection is held: isConnected runs a test request on demand and close does
 * nothing. Each send runs inside withRetry and builds a new Message with subject, body, recipients
 * and attachments, then posts it to the sendMail endpoint. Addresses are parsed with Jakarta Mail
 * and wrapped as Graph recipients. HTML bodies given as DOM nodes can reference attachments as
 * inline images.
 */
package org.nordador.orqa.email.outgoing;

import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.sendmail.SendMailPostRequestBody;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.email.EmailConfig;
import org.nordador.orqa.email.EmailHtml;
import org.nordador.orqa.email.mailbox.GraphMailbox;
import org.w3c.dom.Node;

/**
 * Sends emails via Microsoft Graph.
 */
public class GraphOutgoingMailServer extends OutgoingMailServer {

	private final GraphServiceClient graphClient;

	public GraphOutgoingMailServer(EmailConfig config) {
		this.graphClient = GraphMailbox.getGraphClient(config);
	}

	@Override
	public boolean isConnected(boolean test) {
		try {
			// Microsoft Graph is a connectionless service, hence we don't have connection pooling for Graph emails and will only test for connectivity on demand.
			GraphMailbox.testConnection(graphClient);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void close() {
		// No need for cleanup since Microsoft Graph is a connectionless service
	}

	/**
	 * Builds the nested Recipient and EmailAddress pair that Graph expects, keeping the display
	 * name, which may be null; a null input maps to null.
	 */
	private static Recipient internetAddressToGraphRecipient(InternetAddress address) throws AddressException {
		if (address == null) {
			return null;
		}

		EmailAddress graphAddress = new EmailAddress();
		graphAddress.setName(address.getPersonal());
		graphAddress.setAddress(address.getAddress());

		Recipient recipient = new Recipient();
		recipient.setEmailAddress(graphAddress);
		return recipient;
	}

	private static List<Recipient> parseAddressList(String addressList) throws AddressException {
		List<Recipient> result = new ArrayList<>();
		for (InternetAddress address : InternetAddress.parse(addressList)) {
			result.add(internetAddressToGraphRecipient(address));
		}
		return result;
	}

	@Override
	public void sendMessage(String to, String cc, String bcc, String subject, List<IFileStore> attachments, Object contents) throws Exception {
		withRetry("Send email via Graph", new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				Message message = new Message();
				message.setSubject(subject);

				ItemBody body = new ItemBody();
				// DOM Node contents are serialised as HTML; anything else becomes plain text
				// through toString.
				boolean html = contents instanceof Node;
				if (html) {
					body.setContentType(BodyType.Html);
					body.setContent(EmailHtml.toString((Node) contents));
				} else {
					body.setContentType(BodyType.Text);
					body.setContent(contents.toString());
				}
				message.setBody(body);

				// A null or blank string leaves that recipient list unset instead of setting it to
				// an empty list.
				if (to != null && !to.trim().isEmpty()) {
					message.setToRecipients(parseAddressList(to));
				}

				if (cc != null && !cc.trim().isEmpty()) {
					message.setCcRecipients(parseAddressList(cc));
				}

				if (bcc != null && !bcc.trim().isEmpty()) {
					message.setBccRecipients(parseAddressList(bcc));
				}

				if (attachments != null && !attachments.isEmpty()) {
					List<Attachment> attachmentsList = new ArrayList<>();
					for (IFileStore attachment : attachments) {
						FileAttachment graphAttachment = new FileAttachment();

						// Every attachment is read fully into memory in 8 KB chunks, because the
						// Graph attachment carries its content as bytes inside the request.
						byte[] buffer = new byte[8192];
						ByteArrayOutputStream fileCache = new ByteArrayOutputStream();
						try (InputStream fileInputStream = attachment.openInputStream(0, null);) {
							int bytesRead;
							while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
								fileCache.write(buffer, 0, bytesRead);
							}
						}

						graphAttachment.setName(attachment.getName());
						graphAttachment.setContentBytes(fileCache.toByteArray());
						// The OData type tells Graph which Attachment subtype this entry is, since
						// the list itself is typed only as the base Attachment.
						graphAttachment.setOdataType("#microsoft.graph.fileAttachment");

						// Only HTML bodies can reference attachments. A non-null content id marks
						// this attachment inline so the body's image uses it.
						String imageCid = html ? EmailHtml.getImageCid((Node) contents, attachment) : null;
						if (imageCid != null) {
							graphAttachment.setIsInline(true);
							graphAttachment.setContentId(imageCid);
						}

						attachmentsList.add(graphAttachment);
					}
					message.setAttachments(attachmentsList);
				}

				SendMailPostRequestBody sendMailRequest = new SendMailPostRequestBody();
				sendMailRequest.setMessage(message);
				// Keeps a copy of the sent message in the sender's Sent Items folder.
				sendMailRequest.setSaveToSentItems(true);

				// me() sends as the user the client is authenticated as.
				graphClient.me().sendMail().post(sendMailRequest);

				return null;
			}
		});
	}
}

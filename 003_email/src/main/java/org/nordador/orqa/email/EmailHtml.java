/*
 * Turns an HTML DOM node into mail content. toMultipart serializes the node twice, as plain text
 * and as HTML, into a multipart/alternative body, and toString gives only the HTML. getImageCid
 * searches the tree for an img whose cid: source names a given attachment.
 */
package org.nordador.orqa.email;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.filesystem.IFileStore;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmailHtml
{
	private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

	/**
	 * The plain part goes first because in multipart/alternative readers prefer the last part they
	 * can show, so clients that can display HTML show the HTML part.
	 */
	public static Multipart toMultipart(Node htmlNode) throws MessagingException, TransformerException
	{
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(nodeToString(htmlNode, "text"), "UTF-8", "plain");

		MimeBodyPart htmlPart = new MimeBodyPart();
		htmlPart.setText(nodeToString(htmlNode, "html"), "UTF-8", "html");

		Multipart multipart = new MimeMultipart("alternative");
		multipart.addBodyPart(textPart);
		multipart.addBodyPart(htmlPart);

		return multipart;
	}

	/**
	 * Pre-order depth-first search. The text after the first colon is compared case-insensitively
	 * to the file name, so src="CID:Logo.png" with an attachment named logo.png returns
	 * "Logo.png", spelled as in the HTML. Returns null if nothing matches.
	 */
	public static String getImageCid(Node htmlNode, IFileStore attachment)
	{
		NodeList children = htmlNode.getChildNodes();

		if (htmlNode instanceof Element)
		{
			if ("img".equalsIgnoreCase(((Element) htmlNode).getTagName()))
			{
				Element element = (Element) htmlNode;
				String srcAttribute = element.hasAttribute("src") ? element.getAttribute("src") : null;

				if (srcAttribute != null && srcAttribute.toLowerCase().startsWith("cid:"))
				{
					String cid = srcAttribute.substring(srcAttribute.indexOf(":") + 1);
					if (attachment.getName().equalsIgnoreCase(cid))
					{
						return cid;
					}
				}
			}
		}

		for (int i = 0; i < children.getLength(); i++)
		{
			Node childNode = children.item(i);
			String childResult = getImageCid(childNode, attachment);

			if (childResult != null)
			{
				return childResult;
			}
		}

		return null;
	}

	public static String toString(Node htmlNode) throws MessagingException, TransformerException
	{
		return nodeToString(htmlNode, "html");
	}

	private static String nodeToString(Node htmlNode, String method) throws TransformerException
	{
		StringWriter stringWriter = new StringWriter();

		// A new Transformer is made on each call because Transformer instances must not be shared
		// between threads.
		Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, method);
		transformer.transform(new DOMSource(htmlNode), new StreamResult(stringWriter));

		return stringWriter.toString();
	}
}

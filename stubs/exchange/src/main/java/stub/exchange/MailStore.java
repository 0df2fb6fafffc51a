/*
 * Part of the stand-ins for the Exchange mailbox services (stubs/exchange): one mailbox kept in
 * memory, its folders and its messages. A message is kept as its fields (addresses, subject, body,
 * attachments, read and draft state) and written as or read from MIME with Jakarta Mail.
 */
package stub.exchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

public class MailStore {

    public static class Folder {
        public final String id;
        public final String parentId;
        public String name;

        Folder(String id, String parentId, String name) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
        }
    }

    public static class Attachment {
        public String id;
        public String name;
        public String contentType = "application/octet-stream";
        public String contentId;
        public boolean inline;
        public byte[] content;
    }

    public static class Item {
        public String id;
        public String folderId;
        public int version = 1;
        public String subject = "";
        public InternetAddress from;
        public List<InternetAddress> to = new ArrayList<>();
        public List<InternetAddress> cc = new ArrayList<>();
        public List<InternetAddress> bcc = new ArrayList<>();
        public String body = "";
        public boolean html;
        public List<Attachment> attachments = new ArrayList<>();
        public boolean read;
        public boolean draft;
        public boolean important;
        public String messageId;
        public Date sent = new Date();
        public Date received = new Date();

        /**
         * The change key is built from the version, so version 2 gives "ck2", where Exchange hands
         * out opaque change keys.
         */
        public String changeKey() {
            return "ck" + version;
        }

        public boolean hasAttachments() {
            return attachments.stream().anyMatch(a -> !a.inline);
        }
    }

    private final AtomicInteger counter = new AtomicInteger();
    public final Map<String, Folder> folders = new LinkedHashMap<>();
    public final Map<String, Item> items = new LinkedHashMap<>();
    public final String owner;
    public final String root;

    /**
     * A mailbox of the owner's address with the usual folders, and the others given as paths
     * ("Projects/Alpha").
     */
    public MailStore(String owner, String... extraFolders) {
        this.owner = owner;
        root = addFolder(null, "Top of Information Store").id;
        for (String name : new String[] { "Inbox", "Drafts", "Sent Items", "Deleted Items" }) {
            addFolder(root, name);
        }
        for (String path : extraFolders) {
            String parent = root;
            for (String name : path.split("/")) {
                Folder child = child(parent, name);
                parent = child != null ? child.id : addFolder(parent, name).id;
            }
        }
    }

    /**
     * Ids are the prefix plus one counter shared by folders, items, attachments and message ids,
     * so they read like "item7", unlike the opaque ids Exchange returns.
     */
    public synchronized String newId(String prefix) {
        return prefix + counter.incrementAndGet();
    }

    public synchronized Folder addFolder(String parentId, String name) {
        Folder folder = new Folder(newId("folder"), parentId, name);
        folders.put(folder.id, folder);
        return folder;
    }

    public synchronized Folder child(String parentId, String name) {
        for (Folder folder : folders.values()) {
            if (parentId.equals(folder.parentId) && folder.name.equalsIgnoreCase(name)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * The well-known folders by their names ("inbox", "sentitems", ...), or null.
     */
    public synchronized Folder wellKnown(String name) {
        // Only these five names are known here, so other well-known folders that Exchange has,
        // such as calendar or junkemail, give null.
        switch (name.toLowerCase()) {
        case "msgfolderroot":
        case "root":
            return folders.get(root);
        case "inbox":
            return child(root, "Inbox");
        case "drafts":
            return child(root, "Drafts");
        case "sentitems":
            return child(root, "Sent Items");
        case "deleteditems":
            return child(root, "Deleted Items");
        default:
            return null;
        }
    }

    public synchronized List<Folder> children(String parentId) {
        List<Folder> result = new ArrayList<>();
        for (Folder folder : folders.values()) {
            if (parentId.equals(folder.parentId)) {
                result.add(folder);
            }
        }
        return result;
    }

    public synchronized List<Item> itemsIn(String folderId) {
        List<Item> result = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.folderId.equals(folderId)) {
                result.add(item);
            }
        }
        return result;
    }

    public synchronized void deleteFolder(String folderId) {
        for (Folder child : children(folderId)) {
            deleteFolder(child.id);
        }
        items.values().removeIf(item -> item.folderId.equals(folderId));
        folders.remove(folderId);
    }

    public synchronized Item add(Item item, String folderId) {
        item.id = newId("item");
        item.folderId = folderId;
        for (Attachment attachment : item.attachments) {
            attachment.id = newId("attachment");
        }
        items.put(item.id, item);
        return item;
    }

    /**
     * Moves the item under a new id, as Exchange does.
     */
    public synchronized Item move(Item item, String folderId) {
        items.remove(item.id);
        // The version goes up so the moved item also gets a new change key, for example from "ck1"
        // to "ck2".
        item.version++;
        return add(item, folderId);
    }

    /**
     * Delivers a sent message: a copy arrives unread in the Inbox, and one is kept read in Sent
     * Items when asked.
     */
    public synchronized void send(Item item, boolean saveCopy) throws Exception {
        if (item.from == null) {
            item.from = new InternetAddress(owner);
        }
        item.sent = new Date();
        item.received = item.sent;
        if (item.messageId == null) {
            item.messageId = "<" + newId("message") + "@" + owner.replaceAll(".*@", "") + ">";
        }
        Item delivered = parse(mime(item));
        delivered.read = false;
        add(delivered, wellKnown("inbox").id);
        if (saveCopy) {
            Item copy = parse(mime(item));
            copy.read = true;
            add(copy, wellKnown("sentitems").id);
        }
    }

    public synchronized Attachment attachment(String attachmentId) {
        for (Item item : items.values()) {
            for (Attachment attachment : item.attachments) {
                if (attachment.id.equals(attachmentId)) {
                    return attachment;
                }
            }
        }
        return null;
    }

    /**
     * The item as a MIME message: its body, and a multipart/mixed around it when it has
     * attachments.
     */
    public static byte[] mime(Item item) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        if (item.from != null) {
            message.setFrom(item.from);
        }
        message.setRecipients(Message.RecipientType.TO, item.to.toArray(new Address[0]));
        message.setRecipients(Message.RecipientType.CC, item.cc.toArray(new Address[0]));
        message.setRecipients(Message.RecipientType.BCC, item.bcc.toArray(new Address[0]));
        message.setSubject(item.subject, "UTF-8");
        message.setSentDate(item.sent);
        if (item.important) {
            message.setHeader("Importance", "High");
        }
        if (item.attachments.isEmpty()) {
            message.setText(item.body, "UTF-8", item.html ? "html" : "plain");
        } else {
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart body = new MimeBodyPart();
            body.setText(item.body, "UTF-8", item.html ? "html" : "plain");
            mixed.addBodyPart(body);
            for (Attachment attachment : item.attachments) {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.content, attachment.contentType)));
                part.setFileName(attachment.name);
                part.setDisposition(attachment.inline ? Part.INLINE : Part.ATTACHMENT);
                if (attachment.contentId != null) {
                    part.setContentID("<" + attachment.contentId + ">");
                }
                mixed.addBodyPart(part);
            }
            message.setContent(mixed);
        }
        message.saveChanges();
        if (item.messageId != null) {
            message.setHeader("Message-ID", item.messageId);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    public static Item parse(byte[] mime) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime));
        Item item = new Item();
        item.subject = message.getSubject() == null ? "" : message.getSubject();
        Address[] from = message.getFrom();
        item.from = from == null || from.length == 0 ? null : (InternetAddress) from[0];
        item.to = addresses(message.getRecipients(Message.RecipientType.TO));
        item.cc = addresses(message.getRecipients(Message.RecipientType.CC));
        item.bcc = addresses(message.getRecipients(Message.RecipientType.BCC));
        item.messageId = message.getMessageID();
        item.sent = message.getSentDate() != null ? message.getSentDate() : new Date();
        item.important = "High".equalsIgnoreCase(message.getHeader("Importance", null)) || "1".equals(message.getHeader("X-Priority", null));
        readPart(message, item);
        return item;
    }

    private static List<InternetAddress> addresses(Address[] addresses) {
        List<InternetAddress> result = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                result.add((InternetAddress) address);
            }
        }
        return result;
    }

    private static void readPart(Part part, Item item) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                readPart(multipart.getBodyPart(i), item);
            }
        } else if (part.getFileName() == null && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())
                && (part.isMimeType("text/html") || (part.isMimeType("text/plain") && !item.html))) {
            item.html = part.isMimeType("text/html");
            item.body = part.getContent().toString();
        } else {
            Attachment attachment = new Attachment();
            attachment.name = part.getFileName() != null ? part.getFileName() : "attachment";
            attachment.contentType = part.getContentType().replaceAll(";.*", "").trim();
            String[] contentId = part instanceof BodyPart ? ((MimeBodyPart) part).getHeader("Content-ID") : null;
            attachment.contentId = contentId == null ? null : contentId[0].replaceAll("[<>]", "");
            attachment.inline = Part.INLINE.equalsIgnoreCase(part.getDisposition()) || attachment.contentId != null;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            part.getDataHandler().writeTo(content);
            attachment.content = content.toByteArray();
            item.attachments.add(attachment);
        }
    }
}

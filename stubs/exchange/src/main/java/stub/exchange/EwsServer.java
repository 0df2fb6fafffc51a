/*
 * Stand-in for an Exchange server's web services (EWS), for 003_email: an HTTP server on this
 * machine that answers, from the MailStore it holds in memory, the SOAP operations that the EWS
 * client sends: GetFolder, FindFolder, CreateFolder, DeleteFolder, FindItem, GetItem, UpdateItem
 * (read state), MoveItem, DeleteItem, CreateItem (save, send), CreateAttachment, SendItem and
 * GetAttachment; ConvertId answers with an error. It takes any credentials. Every sent message
 * arrives in its own Inbox.
 */
package stub.exchange;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import jakarta.mail.internet.InternetAddress;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EwsServer {

    static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

    private final MailStore store;
    private final HttpServer server;

    public EwsServer(MailStore store, int port) throws Exception {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // No authenticator is set on this context, so requests with any or no credentials are
        // answered; a real Exchange server refuses unauthenticated EWS requests.
        server.createContext("/EWS/Exchange.asmx", this::answer);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An operation that failed in the way EWS reports it: a response code and a text. */
    static class EwsError extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        EwsError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String response;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
                    .getDocumentElement();
            Element operation = first(child(envelope, "Body"));
            String name = operation.getLocalName();
            StringBuilder messages = new StringBuilder();
            synchronized (store) {
                for (String message : operate(name, operation)) {
                    messages.append(message);
                }
            }
            response = envelope(name, messages.toString());
        } catch (Exception e) {
            e.printStackTrace();
            response = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault><faultcode>s:Server</faultcode><faultstring>"
                    + xml(String.valueOf(e)) + "</faultstring></s:Fault></s:Body></s:Envelope>";
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // A SOAP fault built in the catch above is also sent with status 200, whereas real EWS
        // sends faults with HTTP 500.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String envelope(String operation, String messages) {
        // The header always reports Exchange2010_SP2 whatever version the client requested, unlike
        // a real server, which reports its own version.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Header><h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\" Version=\"Exchange2010_SP2\""
                + " xmlns:h=\"" + T + "\" xmlns=\"" + T + "\"/></s:Header><s:Body>"
                + "<m:" + operation + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages>" + messages
                + "</m:ResponseMessages></m:" + operation + "Response></s:Body></s:Envelope>";
    }

    private static String success(String operation, String content) {
        return "<m:" + operation + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content
                + "</m:" + operation + "ResponseMessage>";
    }

    private static String error(String operation, EwsError error) {
        return "<m:" + operation + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + xml(error.getMessage())
                + "</m:MessageText><m:ResponseCode>" + error.code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:"
                + operation + "ResponseMessage>";
    }

    /** The response messages of an operation, one for each thing it was asked about. */
    private List<String> operate(String operation, Element request) throws Exception {
        List<String> result = new ArrayList<>();
        switch (operation) {
        case "GetFolder":
            for (Element id : children(child(request, "FolderIds"))) {
                result.add(respond(operation, () -> "<m:Folders>" + folderXml(folder(id)) + "</m:Folders>"));
            }
            break;
        case "FindFolder":
            for (Element id : children(child(request, "ParentFolderIds"))) {
                result.add(respond(operation, () -> findFolders(folder(id), request)));
            }
            break;
        case "CreateFolder":
            MailStore.Folder parent = folder(first(child(request, "ParentFolderId")));
            for (Element folder : children(child(request, "Folders"))) {
                MailStore.Folder created = store.addFolder(parent.id, text(child(folder, "DisplayName")));
                result.add(success(operation, "<m:Folders><t:Folder>" + folderId("FolderId", created) + "</t:Folder></m:Folders>"));
            }
            break;
        case "DeleteFolder":
            for (Element id : children(child(request, "FolderIds"))) {
                result.add(respond(operation, () -> {
                    store.deleteFolder(folder(id).id);
                    return "";
                }));
            }
            break;
        case "FindItem":
            for (Element id : children(child(request, "ParentFolderIds"))) {
                result.add(respond(operation, () -> findItems(folder(id), request)));
            }
            break;
        case "GetItem":
            Set<String> fields = fields(child(request, "ItemShape"));
            for (Element id : children(child(request, "ItemIds"))) {
                result.add(respond(operation, () -> "<m:Items>" + itemXml(item(id), fields) + "</m:Items>"));
            }
            break;
        case "UpdateItem":
            for (Element change : children(child(request, "ItemChanges"))) {
                result.add(respond(operation, () -> {
                    MailStore.Item item = item(child(change, "ItemId"));
                    for (Element update : children(child(change, "Updates"))) {
                        Element value = child(update, "Message");
                        // Only SetItemField with a Message element changes the item;
                        // AppendToItemField and DeleteItemField are skipped here, while real EWS
                        // applies them.
                        if (update.getLocalName().equals("SetItemField") && value != null) {
                            readItem(value, item);
                        }
                    }
                    item.version++;
                    return "<m:Items><t:Message>" + itemId(item) + "</t:Message></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>";
                }));
            }
            break;
        case "MoveItem":
            MailStore.Folder target = folder(first(child(request, "ToFolderId")));
            for (Element id : children(child(request, "ItemIds"))) {
                result.add(respond(operation, () -> "<m:Items><t:Message>" + itemId(store.move(item(id), target.id)) + "</t:Message></m:Items>"));
            }
            break;
        case "DeleteItem":
            boolean hard = "HardDelete".equals(request.getAttribute("DeleteType"));
            for (Element id : children(child(request, "ItemIds"))) {
                result.add(respond(operation, () -> {
                    MailStore.Item item = item(id);
                    if (hard) {
                        store.items.remove(item.id);
                    } else {
                        // Any DeleteType other than HardDelete, SoftDelete included, moves the
                        // item to Deleted Items. In real EWS a SoftDelete sends the item to
                        // recoverable items instead.
                        store.move(item, store.wellKnown("deleteditems").id);
                    }
                    return "";
                }));
            }
            break;
        case "CreateItem":
            String disposition = request.getAttribute("MessageDisposition");
            Element savedFolder = child(request, "SavedItemFolderId");
            for (Element message : children(child(request, "Items"))) {
                MailStore.Item item = new MailStore.Item();
                readItem(message, item);
                if (disposition.startsWith("Send")) {
                    store.send(item, disposition.equals("SendAndSaveCopy"));
                    result.add(success(operation, "<m:Items/>"));
                } else {
                    MailStore.Folder folder = savedFolder != null ? folder(first(savedFolder)) : store.wellKnown("drafts");
                    result.add(success(operation, "<m:Items><t:Message>" + itemId(store.add(item, folder.id)) + "</t:Message></m:Items>"));
                }
            }
            break;
        case "CreateAttachment":
            MailStore.Item owner = item(child(request, "ParentItemId"));
            for (Element element : children(child(request, "Attachments"))) {
                MailStore.Attachment attachment = readAttachment(element);
                attachment.id = store.newId("attachment");
                owner.attachments.add(attachment);
                owner.version++;
                result.add(success(operation, "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + attachment.id + "\" RootItemId=\""
                        + owner.id + "\" RootItemChangeKey=\"" + owner.changeKey() + "\"/></t:FileAttachment></m:Attachments>"));
            }
            break;
        case "SendItem":
            boolean saveCopy = "true".equals(request.getAttribute("SaveItemToFolder"));
            for (Element id : children(child(request, "ItemIds"))) {
                result.add(respond(operation, () -> {
                    MailStore.Item item = item(id);
                    store.items.remove(item.id);
                    store.send(item, saveCopy);
                    return "";
                }));
            }
            break;
        case "GetAttachment":
            for (Element id : children(child(request, "AttachmentIds"))) {
                result.add(respond(operation, () -> {
                    MailStore.Attachment attachment = store.attachment(id.getAttribute("Id"));
                    if (attachment == null) {
                        throw new EwsError("ErrorItemNotFound", "The attachment was not found.");
                    }
                    return "<m:Attachments>" + attachmentXml(attachment, true) + "</m:Attachments>";
                }));
            }
            break;
        case "ConvertId":
            // Every ConvertId request gets this error in this stub, while real EWS converts the
            // ids.
            result.add(error(operation, new EwsError("ErrorInvalidRequest", "ConvertId is not supported by this server.")));
            break;
        default:
            throw new Exception("Operation not supported: " + operation);
        }
        return result;
    }

    interface Answer {
        String get() throws Exception;
    }

    private static String respond(String operation, Answer answer) throws Exception {
        try {
            return success(operation, answer.get());
        } catch (EwsError e) {
            return error(operation, e);
        }
    }

    private String findFolders(MailStore.Folder parent, Element request) throws Exception {
        List<MailStore.Folder> found = new ArrayList<>();
        collectFolders(parent, "Deep".equals(request.getAttribute("Traversal")), child(request, "Restriction"), found);
        Element view = child(request, "IndexedPageFolderView");
        List<String> page = new ArrayList<>();
        int offset = view == null ? 0 : Integer.parseInt(view.getAttribute("Offset"));
        int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty() ? Integer.MAX_VALUE
                : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
        for (int i = offset; i < found.size() && page.size() < max; i++) {
            page.add(folderXml(found.get(i)));
        }
        return "<m:RootFolder TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"" + (offset + page.size() >= found.size())
                + "\" IndexedPagingOffset=\"" + (offset + page.size()) + "\"><t:Folders>" + String.join("", page) + "</t:Folders></m:RootFolder>";
    }

    private void collectFolders(MailStore.Folder parent, boolean deep, Element restriction, List<MailStore.Folder> found) throws Exception {
        for (MailStore.Folder folder : store.children(parent.id)) {
            if (restriction == null || matches(first(restriction), folder, null)) {
                found.add(folder);
            }
            if (deep) {
                collectFolders(folder, true, restriction, found);
            }
        }
    }

    private String findItems(MailStore.Folder folder, Element request) throws Exception {
        List<MailStore.Item> found = new ArrayList<>();
        Element restriction = child(request, "Restriction");
        for (MailStore.Item item : store.itemsIn(folder.id)) {
            if (restriction == null || matches(first(restriction), null, item)) {
                found.add(item);
            }
        }
        Element view = child(request, "IndexedPageItemView");
        int offset = view == null ? 0 : Integer.parseInt(view.getAttribute("Offset"));
        int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty() ? Integer.MAX_VALUE
                : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
        Set<String> fields = fields(child(request, "ItemShape"));
        StringBuilder page = new StringBuilder();
        int returned = 0;
        for (int i = offset; i < found.size() && returned < max; i++, returned++) {
            page.append(itemXml(found.get(i), fields));
        }
        return "<m:RootFolder TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"" + (offset + returned >= found.size())
                + "\" IndexedPagingOffset=\"" + (offset + returned) + "\"><t:Items>" + page + "</t:Items></m:RootFolder>";
    }

    /** Evaluates a search expression (And, Or, Not, IsEqualTo, Contains, Exists) on a folder or an item. */
    private boolean matches(Element expression, MailStore.Folder folder, MailStore.Item item) throws Exception {
        switch (expression.getLocalName()) {
        case "And":
            for (Element part : children(expression)) {
                if (!matches(part, folder, item)) {
                    return false;
                }
            }
            return true;
        case "Or":
            for (Element part : children(expression)) {
                if (matches(part, folder, item)) {
                    return true;
                }
            }
            return false;
        case "Not":
            return !matches(first(expression), folder, item);
        case "Exists":
            // Exists is true for every field here, while real EWS tests whether the property is
            // set.
            return true;
        case "IsEqualTo":
        case "IsNotEqualTo":
            String value = first(child(expression, "FieldURIOrConstant")).getAttribute("Value");
            boolean equal = false;
            for (String field : fieldValues(first(expression), folder, item)) {
                equal |= field.equalsIgnoreCase(value);
            }
            return equal == expression.getLocalName().equals("IsEqualTo");
        case "Contains":
            String term = child(expression, "Constant").getAttribute("Value").toLowerCase();
            String mode = expression.getAttribute("ContainmentMode");
            for (String field : fieldValues(first(expression), folder, item)) {
                // Both sides are lowercased, so ContainmentComparison is ignored. Real EWS
                // compares case-sensitively when that attribute is Exact.
                field = field.toLowerCase();
                if (mode.equals("FullString") ? field.equals(term) : mode.equals("Prefixed") ? field.startsWith(term) : field.contains(term)) {
                    return true;
                }
            }
            return false;
        default:
            throw new Exception("Restriction not supported: " + expression.getLocalName());
        }
    }

    /** The values of a field (FieldURI or ExtendedFieldURI) of a folder or an item, as text. */
    private static List<String> fieldValues(Element path, MailStore.Folder folder, MailStore.Item item) {
        List<String> values = new ArrayList<>();
        // An ExtendedFieldURI reads as "false" on folders and as "" on items, whichever property
        // it names, whereas real EWS reads that property.
        String field = path.getLocalName().equals("ExtendedFieldURI") ? "hidden" : path.getAttribute("FieldURI");
        if (folder != null) {
            values.add(field.equals("folder:DisplayName") ? folder.name : field.equals("hidden") ? "false" : "");
            return values;
        }
        switch (field) {
        case "message:IsRead":
            values.add(String.valueOf(item.read));
            break;
        case "item:Subject":
            values.add(item.subject);
            break;
        case "item:Body":
            values.add(item.body);
            break;
        case "message:From":
        case "message:Sender":
            if (item.from != null) {
                values.add(item.from.getAddress());
                values.add(item.from.toUnicodeString());
            }
            break;
        default:
            values.add("");
        }
        return values;
    }

    private MailStore.Folder folder(Element id) throws EwsError {
        MailStore.Folder folder = id.getLocalName().equals("DistinguishedFolderId") ? store.wellKnown(id.getAttribute("Id"))
                : store.folders.get(id.getAttribute("Id"));
        if (folder == null) {
            throw new EwsError("ErrorFolderNotFound", "The specified folder could not be found in the store.");
        }
        return folder;
    }

    private MailStore.Item item(Element id) throws EwsError {
        MailStore.Item item = store.items.get(id.getAttribute("Id"));
        if (item == null) {
            throw new EwsError("ErrorItemNotFound", "The specified object was not found in the store.");
        }
        return item;
    }

    private String folderXml(MailStore.Folder folder) {
        MailStore.Folder parent = folder.parentId == null ? null : store.folders.get(folder.parentId);
        int unread = 0;
        List<MailStore.Item> items = store.itemsIn(folder.id);
        for (MailStore.Item item : items) {
            unread += item.read ? 0 : 1;
        }
        // Every folder reports the class IPF.Note here, while real EWS reports each folder's own
        // class, such as those of calendar or contacts folders.
        return "<t:Folder>" + folderId("FolderId", folder) + (parent == null ? "" : folderId("ParentFolderId", parent))
                + "<t:FolderClass>IPF.Note</t:FolderClass><t:DisplayName>" + xml(folder.name) + "</t:DisplayName><t:TotalCount>" + items.size()
                + "</t:TotalCount><t:ChildFolderCount>" + store.children(folder.id).size() + "</t:ChildFolderCount><t:UnreadCount>" + unread
                + "</t:UnreadCount></t:Folder>";
    }

    private static String folderId(String element, MailStore.Folder folder) {
        // Folder ChangeKeys are always "ck1" in this stub; real EWS gives a new ChangeKey after
        // each change to the folder.
        return "<t:" + element + " Id=\"" + folder.id + "\" ChangeKey=\"ck1\"/>";
    }

    private static String itemId(MailStore.Item item) {
        return "<t:ItemId Id=\"" + item.id + "\" ChangeKey=\"" + item.changeKey() + "\"/>";
    }

    /** The FieldURIs that a shape asks for; IdOnly asks for none besides the id. */
    private static Set<String> fields(Element shape) {
        Set<String> fields = new LinkedHashSet<>();
        if (shape != null && !"IdOnly".equals(text(child(shape, "BaseShape")))) {
            for (String field : new String[] { "item:ParentFolderId", "item:ItemClass", "item:Subject", "item:DateTimeReceived", "item:DateTimeSent",
                    "item:HasAttachments", "item:Importance", "message:From", "message:ToRecipients", "message:IsRead" }) {
                fields.add(field);
            }
        }
        Element additional = shape == null ? null : child(shape, "AdditionalProperties");
        if (additional != null) {
            for (Element path : children(additional)) {
                fields.add(path.getAttribute("FieldURI"));
            }
        }
        return fields;
    }

    private String itemXml(MailStore.Item item, Set<String> fields) throws Exception {
        StringBuilder xml = new StringBuilder("<t:Message>").append(itemId(item));
        for (String field : fields) {
            switch (field) {
            case "item:ParentFolderId":
                xml.append(folderId("ParentFolderId", store.folders.get(item.folderId)));
                break;
            case "item:ItemClass":
                xml.append("<t:ItemClass>IPM.Note</t:ItemClass>");
                break;
            case "item:Subject":
                xml.append("<t:Subject>").append(xml(item.subject)).append("</t:Subject>");
                break;
            case "item:MimeContent":
                xml.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(Base64.getEncoder().encodeToString(MailStore.mime(item)))
                        .append("</t:MimeContent>");
                break;
            case "item:Body":
                xml.append("<t:Body BodyType=\"").append(item.html ? "HTML" : "Text").append("\">").append(xml(item.body)).append("</t:Body>");
                break;
            case "item:Attachments":
                xml.append("<t:Attachments>");
                for (MailStore.Attachment attachment : item.attachments) {
                    xml.append(attachmentXml(attachment, false));
                }
                xml.append("</t:Attachments>");
                break;
            case "item:HasAttachments":
                xml.append("<t:HasAttachments>").append(item.hasAttachments()).append("</t:HasAttachments>");
                break;
            case "item:Importance":
                xml.append("<t:Importance>").append(item.important ? "High" : "Normal").append("</t:Importance>");
                break;
            case "item:InternetMessageHeaders":
                // Only an Importance header is returned, while real EWS returns all of the
                // message's internet headers.
                xml.append("<t:InternetMessageHeaders><t:InternetMessageHeader HeaderName=\"Importance\">")
                        .append(item.important ? "High" : "Normal").append("</t:InternetMessageHeader></t:InternetMessageHeaders>");
                break;
            case "item:DateTimeSent":
                xml.append("<t:DateTimeSent>").append(date(item.sent)).append("</t:DateTimeSent>");
                break;
            case "item:DateTimeReceived":
                xml.append("<t:DateTimeReceived>").append(date(item.received)).append("</t:DateTimeReceived>");
                break;
            case "message:From":
            case "message:Sender":
                if (item.from != null) {
                    String name = field.equals("message:From") ? "From" : "Sender";
                    xml.append("<t:").append(name).append(">").append(mailbox(item.from)).append("</t:").append(name).append(">");
                }
                break;
            case "message:ToRecipients":
                xml.append(recipients("ToRecipients", item.to));
                break;
            case "message:CcRecipients":
                xml.append(recipients("CcRecipients", item.cc));
                break;
            case "message:BccRecipients":
                xml.append(recipients("BccRecipients", item.bcc));
                break;
            case "message:IsRead":
                xml.append("<t:IsRead>").append(item.read).append("</t:IsRead>");
                break;
            case "message:InternetMessageId":
                xml.append("<t:InternetMessageId>").append(xml(String.valueOf(item.messageId))).append("</t:InternetMessageId>");
                break;
            default:
                break;
            }
        }
        return xml.append("</t:Message>").toString();
    }

    private static String attachmentXml(MailStore.Attachment attachment, boolean content) {
        return "<t:FileAttachment><t:AttachmentId Id=\"" + attachment.id + "\"/><t:Name>" + xml(attachment.name) + "</t:Name><t:ContentType>"
                + xml(attachment.contentType) + "</t:ContentType>"
                + (attachment.contentId == null ? "" : "<t:ContentId>" + xml(attachment.contentId) + "</t:ContentId>") + "<t:Size>"
                + attachment.content.length + "</t:Size><t:IsInline>" + attachment.inline + "</t:IsInline>"
                + (content ? "<t:Content>" + Base64.getEncoder().encodeToString(attachment.content) + "</t:Content>" : "") + "</t:FileAttachment>";
    }

    private static String recipients(String element, List<InternetAddress> addresses) {
        if (addresses.isEmpty()) {
            return "";
        }
        StringBuilder xml = new StringBuilder("<t:" + element + ">");
        for (InternetAddress address : addresses) {
            xml.append(mailbox(address));
        }
        return xml.append("</t:").append(element).append(">").toString();
    }

    private static String mailbox(InternetAddress address) {
        return "<t:Mailbox><t:Name>" + xml(address.getPersonal() != null ? address.getPersonal() : address.getAddress()) + "</t:Name><t:EmailAddress>"
                + xml(address.getAddress()) + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox>";
    }

    /** Reads the fields of a Message element into an item: its MIME content, or its properties. */
    private static void readItem(Element message, MailStore.Item item) throws Exception {
        Element mime = child(message, "MimeContent");
        if (mime != null) {
            MailStore.Item parsed = MailStore.parse(Base64.getDecoder().decode(text(mime).trim()));
            item.subject = parsed.subject;
            item.from = parsed.from;
            item.to = parsed.to;
            item.cc = parsed.cc;
            item.bcc = parsed.bcc;
            item.body = parsed.body;
            item.html = parsed.html;
            item.attachments = parsed.attachments;
            item.messageId = parsed.messageId;
            item.sent = parsed.sent;
            item.important = parsed.important;
        }
        for (Element field : children(message)) {
            switch (field.getLocalName()) {
            case "Subject":
                item.subject = text(field);
                break;
            case "Body":
                item.body = text(field);
                item.html = "HTML".equals(field.getAttribute("BodyType"));
                break;
            case "Importance":
                item.important = "High".equals(text(field));
                break;
            case "IsRead":
                item.read = Boolean.parseBoolean(text(field));
                break;
            case "ToRecipients":
                item.to = readAddresses(field);
                break;
            case "CcRecipients":
                item.cc = readAddresses(field);
                break;
            case "BccRecipients":
                item.bcc = readAddresses(field);
                break;
            case "From":
                item.from = readAddresses(field).get(0);
                break;
            case "Attachments":
                for (Element attachment : children(field)) {
                    item.attachments.add(readAttachment(attachment));
                }
                break;
            default:
                break;
            }
        }
    }

    private static List<InternetAddress> readAddresses(Element recipients) throws Exception {
        List<InternetAddress> addresses = new ArrayList<>();
        for (Element mailbox : children(recipients)) {
            Element name = child(mailbox, "Name");
            addresses.add(new InternetAddress(text(child(mailbox, "EmailAddress")), name == null ? null : text(name), "UTF-8"));
        }
        return addresses;
    }

    private static MailStore.Attachment readAttachment(Element element) {
        MailStore.Attachment attachment = new MailStore.Attachment();
        attachment.name = text(child(element, "Name"));
        Element contentType = child(element, "ContentType");
        if (contentType != null) {
            attachment.contentType = text(contentType);
        } else if (attachment.name.matches("(?i).*\\.(png|gif|jpe?g)$")) {
            attachment.contentType = "image/" + attachment.name.replaceAll(".*\\.", "").toLowerCase().replace("jpg", "jpeg");
        }
        Element contentId = child(element, "ContentId");
        attachment.contentId = contentId == null ? null : text(contentId);
        Element inline = child(element, "IsInline");
        attachment.inline = inline != null && Boolean.parseBoolean(text(inline));
        Element content = child(element, "Content");
        attachment.content = content == null ? new byte[0] : Base64.getDecoder().decode(text(content).trim());
        return attachment;
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String text(Element element) {
        return element == null ? "" : element.getTextContent();
    }

    static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    children.add((Element) node);
                }
            }
        }
        return children;
    }

    static Element child(Element parent, String localName) {
        for (Element child : children(parent)) {
            if (child.getLocalName().equals(localName)) {
                return child;
            }
        }
        return null;
    }

    static Element first(Element parent) {
        return children(parent).get(0);
    }

    /**
     * Usage: EwsServer [port [owner address [folder path...]]]; port 8443 and alice@example.com by
     * default.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String owner = args.length > 1 ? args[1] : "alice@example.com";
        String[] folders = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length) : new String[0];
        port = new EwsServer(new MailStore(owner, folders), port).start();
        System.out.println("EWS stand-in listening on http://127.0.0.1:" + port + "/EWS/Exchange.asmx");
    }
}

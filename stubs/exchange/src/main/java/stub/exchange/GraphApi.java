/*
 * Part of the sign-in stand-in (SignInServer): the Microsoft Graph mail endpoints that 003_email
 * calls, on a mailbox in memory for each signed-in user (MailStore). Requests need an access token
 * the sign-in stand-in minted. Covered: /me, mailFolders and childFolders (list, get, create,
 * delete), a folder's messages ($filter, $select, $top, $skip, $count), a message (get, $value,
 * attachments, PATCH, move, DELETE), POST /me/messages (base64 MIME), /me/sendMail and $batch.
 */
package stub.exchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jakarta.mail.internet.InternetAddress;

import com.sun.net.httpserver.HttpExchange;

class GraphApi {

    /** A response: status, and a JSON body, raw bytes or none. */
    static class Reply {
        final int status;
        final Object body;
        final String contentType;

        Reply(int status, Object body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private final SignInServer signIn;
    private final Map<String, MailStore> mailboxes = new HashMap<>();

    GraphApi(SignInServer signIn) {
        this.signIn = signIn;
    }

    synchronized MailStore mailbox(String user) {
        return mailboxes.computeIfAbsent(user.toLowerCase(), u -> new MailStore(u.contains("@") ? u : u + "@example.com"));
    }

    void answer(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : signIn.userOf(authorization.replaceFirst("(?i)^Bearer ", ""));
        if (user == null) {
            SignInServer.json(exchange, 401, error("InvalidAuthenticationToken", "Access token is empty, invalid or expired."));
            return;
        }
        String path = exchange.getRequestURI().getRawPath().replaceFirst("^/v1\\.0", "");
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            MailStore store = mailbox(user);
            synchronized (store) {
                reply = handle(store, exchange.getRequestMethod(), path, SignInServer.form(exchange.getRequestURI().getRawQuery()), body,
                        exchange.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, error("InternalServerError", String.valueOf(e)), null);
        }
        if (reply.body instanceof byte[]) {
            SignInServer.send(exchange, reply.status, reply.contentType, (byte[]) reply.body);
        } else if (reply.body == null) {
            SignInServer.send(exchange, reply.status, "application/json", new byte[0]);
        } else {
            SignInServer.json(exchange, reply.status, reply.body);
        }
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    @SuppressWarnings("unchecked")
    private Reply handle(MailStore store, String method, String path, Map<String, String> query, byte[] body, String contentType) throws Exception {
        String[] parts = path.replaceFirst("^/", "").split("/");
        if (path.equals("/$batch") && method.equals("POST")) {
            List<Object> responses = new ArrayList<>();
            // Every entry in the requests list is run, however many there are, unlike Graph, which
            // rejects a JSON batch of more than 20 requests.
            for (Map<String, Object> request : (List<Map<String, Object>>) SignInServer.JSON.readValue(body, Map.class).get("requests")) {
                String url = request.get("url").toString();
                int question = url.indexOf('?');
                Reply reply = handle(store, request.get("method").toString(), question < 0 ? url : url.substring(0, question),
                        SignInServer.form(question < 0 ? null : url.substring(question + 1)),
                        request.get("body") == null ? new byte[0] : SignInServer.JSON.writeValueAsBytes(request.get("body")), "application/json");
                Map<String, Object> response = new LinkedHashMap<>();
                response.put("id", request.get("id"));
                response.put("status", reply.status);
                response.put("headers", Map.of("Content-Type", "application/json"));
                response.put("body", reply.body instanceof byte[] ? null : reply.body);
                responses.add(response);
            }
            return ok(Map.of("responses", responses));
        }
        if (parts.length < 1 || !parts[0].equals("me")) {
            return notFound(path);
        }
        if (parts.length == 1) {
            return ok(Map.of("id", store.owner, "mail", store.owner, "userPrincipalName", store.owner, "displayName", store.owner));
        }
        switch (parts[1]) {
        case "sendMail": {
            Map<String, Object> request = actionParameters(body);
            MailStore.Item item = readMessage((Map<String, Object>) request.get("message"), new MailStore.Item());
            store.send(item, !Boolean.FALSE.equals(request.get("saveToSentItems")));
            return new Reply(202, null, null);
        }
        case "mailFolders":
            return folders(store, method, parts, query, body);
        case "messages":
            if (parts.length == 2 && method.equals("POST")) {
                MailStore.Item item = contentType != null && contentType.startsWith("text/plain")
                        ? MailStore.parse(Base64.getMimeDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim()))
                        : readMessage(SignInServer.JSON.readValue(body, Map.class), new MailStore.Item());
                item.read = true;
                item.draft = true;
                return new Reply(201, message(store, store.add(item, store.wellKnown("drafts").id)), null);
            }
            return message(store, method, parts, body);
        default:
            return notFound(path);
        }
    }

    @SuppressWarnings("unchecked")
    private Reply folders(MailStore store, String method, String[] parts, Map<String, String> query, byte[] body) throws Exception {
        MailStore.Folder root = store.folders.get(store.root);
        if (parts.length == 2) {
            if (method.equals("POST")) {
                return new Reply(201, folder(store, store.addFolder(root.id, name(body))), null);
            }
            return ok(page(folderList(store, store.children(root.id)), query));
        }
        MailStore.Folder folder = store.wellKnown(parts[2]) != null ? store.wellKnown(parts[2]) : store.folders.get(parts[2]);
        if (folder == null) {
            return new Reply(404, error("ErrorItemNotFound", "The specified object was not found in the store."), null);
        }
        if (parts.length == 3) {
            if (method.equals("DELETE")) {
                store.deleteFolder(folder.id);
                return new Reply(204, null, null);
            }
            return ok(folder(store, folder));
        }
        if (parts[3].equals("childFolders")) {
            if (method.equals("POST")) {
                return new Reply(201, folder(store, store.addFolder(folder.id, name(body))), null);
            }
            return ok(page(folderList(store, store.children(folder.id)), query));
        }
        if (parts[3].equals("messages")) {
            List<Object> found = new ArrayList<>();
            ODataFilter filter = query.containsKey("$filter") ? new ODataFilter(query.get("$filter")) : null;
            for (MailStore.Item item : store.itemsIn(folder.id)) {
                // The $select query option is never read here, so each message carries every
                // property this stub knows, unlike Graph, which returns only the selected
                // properties.
                Map<String, Object> message = message(store, item);
                if (filter == null || filter.matches(message)) {
                    found.add(message);
                }
            }
            Map<String, Object> result = page(found, query);
            if ("true".equals(query.get("$count"))) {
                result.put("@odata.count", found.size());
            }
            return ok(result);
        }
        return notFound(String.join("/", parts));
    }

    /** The parameters of a Graph action (Message, SaveToSentItems, DestinationId), whatever their case. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> actionParameters(byte[] body) throws IOException {
        Map<String, Object> parameters = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        parameters.putAll(SignInServer.JSON.readValue(body, Map.class));
        return parameters;
    }

    @SuppressWarnings("unchecked")
    private String name(byte[] body) throws IOException {
        return SignInServer.JSON.readValue(body, Map.class).get("displayName").toString();
    }

    private static List<Object> folderList(MailStore store, List<MailStore.Folder> folders) {
        List<Object> result = new ArrayList<>();
        for (MailStore.Folder folder : folders) {
            result.add(folder(store, folder));
        }
        return result;
    }

    /** A page of a list ($skip, $top), with a next link when more follow. */
    private static Map<String, Object> page(List<Object> all, Map<String, String> query) {
        int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
        // Without $top, up to 1000 entries come back, unlike Graph, whose default page for mail
        // folders and messages is 10. No @odata.nextLink is ever added either, whereas Graph adds
        // one when more entries remain.
        int top = Integer.parseInt(query.getOrDefault("$top", "1000"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("value", all.subList(Math.min(skip, all.size()), Math.min(skip + top, all.size())));
        return result;
    }

    @SuppressWarnings("unchecked")
    private Reply message(MailStore store, String method, String[] parts, byte[] body) throws Exception {
        MailStore.Item item = parts.length > 2 ? store.items.get(parts[2]) : null;
        if (item == null) {
            return new Reply(404, error("ErrorItemNotFound", "The specified object was not found in the store."), null);
        }
        if (parts.length == 3) {
            switch (method) {
            case "PATCH":
                readMessage(SignInServer.JSON.readValue(body, Map.class), item);
                item.version++;
                return ok(message(store, item));
            case "DELETE":
                store.items.remove(item.id);
                return new Reply(204, null, null);
            default:
                return ok(message(store, item));
            }
        }
        switch (parts[3]) {
        case "$value":
            return new Reply(200, MailStore.mime(item), "text/plain");
        case "move":
            String destination = actionParameters(body).get("destinationId").toString();
            MailStore.Folder target = store.wellKnown(destination) != null ? store.wellKnown(destination) : store.folders.get(destination);
            return new Reply(201, message(store, store.move(item, target.id)), null);
        case "attachments":
            List<Object> attachments = new ArrayList<>();
            for (MailStore.Attachment attachment : item.attachments) {
                if (parts.length == 4 || attachment.id.equals(parts[4])) {
                    attachments.add(attachment(attachment));
                }
            }
            // When no attachment has the requested id, get(0) on the empty list throws, and answer
            // turns that into a 500 reply, unlike Graph, which answers a missing attachment with a
            // not-found error.
            return ok(parts.length == 4 ? Map.of("value", attachments) : attachments.get(0));
        default:
            return notFound(parts[3]);
        }
    }

    private static Reply ok(Object body) {
        return new Reply(200, body, null);
    }

    private static Reply notFound(String path) {
        return new Reply(404, error("ResourceNotFound", "Resource not found: " + path), null);
    }

    private static Map<String, Object> folder(MailStore store, MailStore.Folder folder) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", folder.id);
        json.put("displayName", folder.name);
        json.put("parentFolderId", folder.parentId);
        json.put("childFolderCount", store.children(folder.id).size());
        List<MailStore.Item> items = store.itemsIn(folder.id);
        json.put("totalItemCount", items.size());
        json.put("unreadItemCount", items.stream().filter(item -> !item.read).count());
        // Always false here, whereas Graph reports whether the folder is actually hidden.
        json.put("isHidden", false);
        return json;
    }

    private static Map<String, Object> message(MailStore store, MailStore.Item item) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("@odata.type", "#microsoft.graph.message");
        json.put("id", item.id);
        json.put("parentFolderId", item.folderId);
        json.put("subject", item.subject);
        json.put("isRead", item.read);
        json.put("isDraft", item.draft);
        json.put("hasAttachments", item.hasAttachments());
        json.put("importance", item.important ? "high" : "normal");
        json.put("internetMessageId", item.messageId);
        json.put("sentDateTime", date(item.sent));
        json.put("receivedDateTime", date(item.received));
        if (item.from != null) {
            json.put("from", recipient(item.from));
            json.put("sender", recipient(item.from));
        }
        json.put("toRecipients", recipients(item.to));
        json.put("ccRecipients", recipients(item.cc));
        json.put("bccRecipients", recipients(item.bcc));
        json.put("body", Map.of("contentType", item.html ? "html" : "text", "content", item.body));
        // Only a single Importance header is ever listed, and it is built from the item's flag,
        // whereas Graph returns the message's real internet headers.
        json.put("internetMessageHeaders", List.of(Map.of("name", "Importance", "value", item.important ? "High" : "Normal")));
        return json;
    }

    private static Map<String, Object> attachment(MailStore.Attachment attachment) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("@odata.type", "#microsoft.graph.fileAttachment");
        json.put("id", attachment.id);
        json.put("name", attachment.name);
        json.put("contentType", attachment.contentType);
        json.put("size", attachment.content.length);
        json.put("isInline", attachment.inline);
        json.put("contentId", attachment.contentId);
        json.put("contentBytes", Base64.getEncoder().encodeToString(attachment.content));
        return json;
    }

    private static Map<String, Object> recipient(InternetAddress address) {
        return Map.of("emailAddress", Map.of("name", address.getPersonal() != null ? address.getPersonal() : address.getAddress(), "address",
                address.getAddress()));
    }

    private static List<Object> recipients(List<InternetAddress> addresses) {
        List<Object> result = new ArrayList<>();
        for (InternetAddress address : addresses) {
            result.add(recipient(address));
        }
        return result;
    }

    /** Reads the message fields of a Graph JSON object into an item. */
    @SuppressWarnings("unchecked")
    private static MailStore.Item readMessage(Map<String, Object> json, MailStore.Item item) throws Exception {
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            switch (field.getKey()) {
            case "subject":
                item.subject = String.valueOf(value);
                break;
            case "isRead":
                item.read = Boolean.TRUE.equals(value);
                break;
            case "isDraft":
                item.draft = Boolean.TRUE.equals(value);
                break;
            case "importance":
                item.important = "high".equalsIgnoreCase(String.valueOf(value));
                break;
            case "body":
                Map<String, Object> body = (Map<String, Object>) value;
                item.body = String.valueOf(body.get("content"));
                item.html = "html".equalsIgnoreCase(String.valueOf(body.get("contentType")));
                break;
            case "toRecipients":
                item.to = addresses((List<Object>) value);
                break;
            case "ccRecipients":
                item.cc = addresses((List<Object>) value);
                break;
            case "bccRecipients":
                item.bcc = addresses((List<Object>) value);
                break;
            case "attachments":
                for (Map<String, Object> attachment : (List<Map<String, Object>>) value) {
                    MailStore.Attachment stored = new MailStore.Attachment();
                    stored.name = String.valueOf(attachment.get("name"));
                    if (attachment.get("contentType") != null) {
                        stored.contentType = attachment.get("contentType").toString();
                    }
                    stored.contentId = attachment.get("contentId") == null ? null : attachment.get("contentId").toString();
                    stored.inline = Boolean.TRUE.equals(attachment.get("isInline"));
                    stored.content = Base64.getDecoder().decode(String.valueOf(attachment.get("contentBytes")));
                    item.attachments.add(stored);
                }
                break;
            default:
                break;
            }
        }
        return item;
    }

    @SuppressWarnings("unchecked")
    private static List<InternetAddress> addresses(List<Object> recipients) throws Exception {
        List<InternetAddress> result = new ArrayList<>();
        for (Object recipient : recipients) {
            Map<String, Object> address = (Map<String, Object>) ((Map<String, Object>) recipient).get("emailAddress");
            result.add(new InternetAddress(String.valueOf(address.get("address")), (String) address.get("name"), "UTF-8"));
        }
        return result;
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}

/*
 * Adapts a single Exchange Web Services folder to the MailboxFolder abstraction, sending every
 * operation straight to the ExchangeService held by the owning EWSMailbox. Searches turn each
 * rule-expression string into an EmailRuleExpression tree, convert that tree recursively into EWS
 * SearchFilters and AND the results together with an optional read-state condition. getMessages
 * then pages through findItems using only item ids, optionally flips read state in bulk, and binds
 * envelope properties in batches to build EWSMessage handles. Display name and path are loaded
 * lazily and cached, and batchFetchMessageContent fills message content caches in a single bind.
 */
package org.nordador.orqa.email.mailbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.MessageDisposition;
import microsoft.exchange.webservices.data.core.response.GetItemResponse;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.email.BufferedLogger;
import org.nordador.orqa.email.EmailRuleExpression;
import org.nordador.orqa.email.EmailRuleExpression.AndTerm;
import org.nordador.orqa.email.EmailRuleExpression.NotTerm;
import org.nordador.orqa.email.EmailRuleExpression.OrTerm;
import org.nordador.orqa.email.EmailRuleExpression.RuleTerm;
import org.nordador.orqa.email.EmailRuleExpression.StringTerm;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.enums.MarkAs;
import org.nordador.orqa.email.enums.ReadFlag;

/**
 * Keeps no connection or session state of its own, so the lifecycle methods below are no-ops.
 */
public class EWSMailboxFolder extends MailboxFolder {
  private static final Logger LOG = BufferedLogger.getLogger(EWSMailboxFolder.class);

  /**
   * The wrapped EWS folder, fixed for the object's lifetime; its id is what equals and hashCode
   * compare.
   */
  private final Folder folder;
  /**
   * Filled on the first getName call, and nothing in this class resets it, so a server-side rename
   * is not seen by this instance.
   */
  private String displayName;
  /**
   * Built once by the synchronized getPath and cached the same way as displayName.
   */
  private String path;

  public EWSMailboxFolder(Folder folder, Mailbox mailbox, FolderAccessMode accessMode) throws Exception {
    super(mailbox, accessMode);
    this.folder = folder;
  }

  FolderId getEwsFolderId() {
    return folder.getId();
  }

  @Override
  public boolean isOpen() {
    return true;
  }

  @Override
  public void close() throws Exception {
    // do nothing
  }

  @Override
  public void refresh() throws Exception {
    // do nothing
  }

  @Override
  protected void expungeImpl() throws Exception {
    // do nothing - no expunge on EWS folders
  }

  @Override
  public boolean requiresExpunge() throws Exception {
    return false;
  }

  @Override
  public boolean hasOpenMessageHandles() throws Exception {
    return false;
  }

  @Override
  public void delete() throws Exception {
    // HardDelete removes the folder permanently rather than moving it to Deleted Items.
    folder.delete(DeleteMode.HardDelete);
  }

  @Override
  public MailboxMessage[] search(String fromTerm, String subjectTerm, String bodyTerm,
      ReadFlag seenFlag, Integer maxResults, MarkAs markAs) throws Exception {
    LOG.debug(String.format("EWS Fetching emails with filter: from='%s', subject='%s', body='%s', seenFlag='%s'.",
      fromTerm, subjectTerm, bodyTerm, seenFlag));
    return getMessages(createSearchFilter(fromTerm, subjectTerm, bodyTerm, seenFlag), maxResults, markAs);
  }

  private SearchFilter createSearchFilter(String fromTerm, String subjectTerm, String bodyTerm,
      ReadFlag seenFlag) throws Exception {
    // Each non-blank criterion adds one child, so every supplied criterion must match.
    SearchFilter.SearchFilterCollection filter = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
    // ANY adds no condition; READ requires IsRead true and any other value requires IsRead false.
    if (seenFlag != ReadFlag.ANY)
      filter.add(new SearchFilter.IsEqualTo(EmailMessageSchema.IsRead, seenFlag == ReadFlag.READ));
    SearchFilter fromFilter = convertRuleExpression(fromTerm, EmailMessageSchema.Sender);
    if (fromFilter != null)
      filter.add(fromFilter);
    SearchFilter subjectFilter = convertRuleExpression(subjectTerm, EmailMessageSchema.Subject);
    if (subjectFilter != null)
      filter.add(subjectFilter);
    SearchFilter bodyFilter = convertRuleExpression(bodyTerm, EmailMessageSchema.Body);
    if (bodyFilter != null)
      filter.add(bodyFilter);
    // Returning null instead of an empty collection lets getMessages call the unfiltered findItems
    // and getCount use the cheap TotalCount path; for example, three blank terms with ANY give
    // null.
    if (filter.getCount() == 0)
      filter = null;
    return filter;
  }

  private static SearchFilter convertRuleExpression(String ruleExpression, PropertyDefinition property)
      throws Exception {
    // A null or blank expression contributes no condition at all.
    if (ruleExpression == null || ruleExpression.trim().isEmpty())
      return null;
    EmailRuleExpression expression = new EmailRuleExpression(ruleExpression, property.getPrintableName());
    return convertExpressionTerm(expression.getRuleTerm(), property);
  }

  private static SearchFilter convertExpressionTerm(RuleTerm term, PropertyDefinition property) {
    if (term instanceof StringTerm) {
      String stringTerm = ((StringTerm)term).getTermString();
      // For address properties a plain term matches either an exact address or a substring of it,
      // so "alice" matches through the substring branch and a full address can also match exactly.
      if (Arrays.asList(EmailMessageSchema.From, EmailMessageSchema.Sender, EmailMessageSchema.ReplyTo)
          .contains(property)) {
        SearchFilter.SearchFilterCollection result = new SearchFilter.SearchFilterCollection(LogicalOperator.Or);
        result.add(new SearchFilter.IsEqualTo(property, new EmailAddress(stringTerm)));
        result.add(new SearchFilter.ContainsSubstring(property, stringTerm));
        return result;
      } else
        return new SearchFilter.ContainsSubstring(property, stringTerm);
    } else if (term instanceof AndTerm) {
      SearchFilter.SearchFilterCollection result = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
      AndTerm andTerm = (AndTerm)term;
      result.add(convertExpressionTerm(andTerm.getRuleTermA(), property));
      result.add(convertExpressionTerm(andTerm.getRuleTermB(), property));
      return result;
    } else if (term instanceof OrTerm) {
      SearchFilter.SearchFilterCollection result = new SearchFilter.SearchFilterCollection(LogicalOperator.Or);
      OrTerm orTerm = (OrTerm)term;
      result.add(convertExpressionTerm(orTerm.getRuleTermA(), property));
      result.add(convertExpressionTerm(orTerm.getRuleTermB(), property));
      return result;
    } else if (term instanceof NotTerm)
      return new SearchFilter.Not(convertExpressionTerm(((NotTerm)term).getRuleTerm(), property));
    else
      throw new UnsupportedOperationException(term.getClass().getSimpleName());
  }

  private MailboxMessage[] getMessages(SearchFilter filter, Integer maxResults,
      MarkAs markAs) throws Exception {
    // A limit of zero or below means no limit, and UNCHANGED becomes null so later checks only
    // need to test for null.
    if (maxResults != null && maxResults <= 0)
      maxResults = null;
    if (markAs == MarkAs.UNCHANGED)
      markAs = null;
    ExchangeService service = ((EWSMailbox)getMailbox()).getService();
    List<MailboxMessage> result = new ArrayList<MailboxMessage>();
      // Page through the results, at most MAX_PAGE_SIZE items per page.
      int pageViewSize = maxResults != null && maxResults < EWSMailbox.MAX_PAGE_SIZE ? maxResults : EWSMailbox.MAX_PAGE_SIZE;
      ItemView itemView = new ItemView(pageViewSize);
      // Only ids, plus IsRead when marking, are requested here; full envelope properties are
      // fetched later by bindToItems.
      PropertySet minimalSet = new PropertySet(ItemSchema.Id);
      if (markAs != null)
        minimalSet.add(EmailMessageSchema.IsRead);
      itemView.setPropertySet(minimalSet);
      FindItemsResults<Item> searchResult = null;
      do {
        // The first pass uses the view's initial offset; later passes continue from where the
        // server says the previous page ended.
        if (searchResult != null) {
          LOG.debug("EWS Fetching next result page");
          itemView.setOffset(searchResult.getNextPageOffset());
        }
        searchResult = filter != null ? folder.findItems(filter,  itemView) : folder.findItems(itemView);
        List<Item> markAsItems = new ArrayList<Item>();
        List<ItemId> ids = new ArrayList<ItemId>();
        for (Item item : searchResult.getItems()) {
          ids.add(item.getId());
          // Only messages whose read state differs from the target are updated, so marking SEEN
          // skips messages that are already read.
          if (item instanceof EmailMessage && markAs != null &&
              (((EmailMessage)item).getIsRead() != (markAs == MarkAs.SEEN))) {
            ((EmailMessage)item).setIsRead(markAs == MarkAs.SEEN);
            markAsItems.add(item);
          }
        }
        LOG.debug(String.format("EWS %d emails found.", ids.size()));

        if (!markAsItems.isEmpty()) {
          // The update runs before the envelopes are bound, so those envelopes are fetched after
          // the change has been saved.
          service.updateItems(markAsItems, getEwsFolderId(), ConflictResolutionMode.AutoResolve,
              MessageDisposition.SaveOnly, null);
          LOG.debug(String.format("Marking EWS %d emails as %s.", ids.size(), markAs));
        }
        if (!ids.isEmpty()) {
          // All ids of the page are bound in one batch request; items that are not EmailMessage
          // are dropped and do not count toward the limit.
          for (GetItemResponse response : service.bindToItems(ids, EWSMessage.ENVELOPE_PROPERTIES)) {
            Item item = response.getItem();
            if (!(item instanceof EmailMessage))
              continue;
            result.add(new EWSMessage(((EmailMessage)item), getMailbox(), this, true));
            // Stops exactly at the limit, and the loop condition below then ends the paging as
            // well.
            if (maxResults != null && result.size() == maxResults)
              break;
          }
        }
      } while (searchResult.isMoreAvailable() && (maxResults == null || result.size() < maxResults));
    return result.toArray(new MailboxMessage[result.size()]);
  }

  @Override
  public int getCount(String fromTerm, String subjectTerm, String bodyTerm, ReadFlag seenFlag) throws Exception {
    // Uses the same filter construction as search, so the count matches what search would return.
    SearchFilter searchFilter = createSearchFilter(fromTerm, subjectTerm, bodyTerm, seenFlag);
    if (searchFilter == null) {
      folder.load(new PropertySet(FolderSchema.TotalCount));
      return folder.getTotalCount();
    } else {
      // Get the total count via a dummy query to avoid the overhead of loading all emails.
      ItemView itemView = new ItemView(1);
      FindItemsResults<Item> searchResult = folder.findItems(searchFilter, itemView);
      return searchResult.getTotalCount();
    }
  }

  @Override
  protected void addMessageImpl(byte[] mimeContent, boolean seen, boolean draft) throws Exception {
    addMessageAndGetNewHandleImpl(mimeContent, seen, draft);
  }

  @Override
  protected MailboxMessage addMessageAndGetNewHandleImpl(byte[] mimeContent, boolean seen, boolean draft) throws Exception {
    ExchangeService service = ((EWSMailbox)getMailbox()).getService();
    EmailMessage newMessage = new EmailMessage(service);
    // The raw MIME bytes are stored with a UTF-8 charset label.
    newMessage.setMimeContent(new MimeContent("UTF-8", mimeContent));
    // Set the MAPI message flags so the message is not stored as a draft
    if (!draft)
      newMessage.setExtendedProperty(new ExtendedPropertyDefinition(0x0E07, MapiPropertyType.Integer), 1);
    newMessage.setIsRead(seen);
    // Saving with this folder's id creates the message directly in this folder.
    newMessage.save(folder.getId());
    LOG.debug(String.format("Message copied to %s", getName()));
    return new EWSMessage(newMessage, getMailbox(), this, false);
  }

  @Override
  public MailboxFolder[] getChildFolders(FolderAccessMode accessMode) throws Exception {
    // Delegates to the mailbox, passing the wrapped folder as the parent.
    return (((EWSMailbox)getMailbox()).getChildFolders(folder, accessMode));
  }

  @Override
  public MailboxFolder getChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
    return (((EWSMailbox)getMailbox()).getChildFolder(folderName, folder, accessMode));
  }

  @Override
  public MailboxFolder createChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
    return (((EWSMailbox)getMailbox()).createChildFolder(folderName, folder, accessMode));
  }

  @Override
  public String getFolderId() {
    // The unique id string returned here is what fromId accepts to rebind the folder.
    return folder.getId().getUniqueId();
  }

  @Override
  public String getName() throws Exception {
    // The display name is loaded from the server once per instance.
    if (displayName == null) {
      folder.load(new PropertySet(FolderSchema.DisplayName));
      displayName = folder.getDisplayName();
    }
    return displayName;
  }

  @Override
  public synchronized String getPath() throws Exception {
    if (path == null) {
      ExchangeService service = ((EWSMailbox)getMailbox()).getService();
      // The root id is fetched on each build; the walk below stops at that root or at a null
      // parent.
      String rootId = Folder.bind(service, WellKnownFolderName.MsgFolderRoot).getId().getUniqueId();
      List<String> segments = new LinkedList<String>();
      FolderId folderId = getEwsFolderId();
      // For a folder Projects under Inbox, the first pass binds Projects and inserts it at the
      // front, the second inserts Inbox before it, and Inbox's parent is the root, giving
      // "Inbox\Projects".
      while (folderId != null && !folderId.getUniqueId().equals(rootId)) {
        Folder folder = Folder.bind(service,  folderId, new PropertySet(
            FolderSchema.DisplayName, FolderSchema.ParentFolderId));
        segments.add(0, folder.getDisplayName());
        folderId = folder.getParentFolderId();
      }
      // The root folder itself produces an empty path because the loop never runs.
      path = String.join("\\", segments);
    }
    return path;
  }

  @Override
  public String getFullPath() throws Exception {
    // The username is used as the prefix only when no email address is known.
    String prefix = ((EWSMailbox)getMailbox()).getEmailAddress();
    if (prefix == null)
      prefix = ((EWSMailbox)getMailbox()).getUsername();
    return prefix + "\\" + getPath();
  }

  public static EWSMailboxFolder fromId(String id, Mailbox mailbox, FolderAccessMode accessMode) throws Exception {
    // Expects the string form produced by getFolderId.
    Folder ewsFolder = Folder.bind(((EWSMailbox)mailbox).getService(), FolderId.getFolderIdFromString(id));
    return new EWSMailboxFolder(ewsFolder, mailbox, accessMode);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof EWSMailboxFolder))
      return false;
    try {
      // Any exception while comparing ids is treated as not equal instead of being propagated.
      return ((EWSMailboxFolder)other).folder.getId().equals(folder.getId());
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Hashes the same unique id that equals compares through FolderId.
    return getFolderId().hashCode();
  }

  @Override
  public boolean supportsBatchFetch() {
    return true;
  }

  @Override
  public void batchFetchMessageContent(Collection<MailboxMessage> messages) throws Exception {
    // Keyed by ItemId so each batch response can be matched back to its handle; duplicate messages
    // collapse to one entry.
    Map<ItemId, EWSMessage> messageMap = new HashMap<ItemId, EWSMessage>();
    for (MailboxMessage message : messages) {
      // Every message passed in must be an EWSMessage, or the cast fails.
      EWSMessage ewsMessage = (EWSMessage)message;
      messageMap.put(ewsMessage.getMessage().getId(), ewsMessage);
    }
    ExchangeService service = ((EWSMailbox)getMailbox()).getService();
    // One batch bind fetches body, MIME content and attachments for all messages; responses with
    // no item (e.g. a message deleted meanwhile), no matching handle or that are not EmailMessage
    // are ignored.
    for (GetItemResponse response : service.bindToItems(messageMap.keySet(), EWSMessage.CONTENT_PROPERTIES)) {
      Item item = response.getItem();
      EWSMessage mailboxMessage = item == null ? null : messageMap.get(item.getId());
      if (mailboxMessage != null && item instanceof EmailMessage) {
        EmailMessage contentItem = (EmailMessage)item;
        mailboxMessage.setContentCache(contentItem.getBody(), contentItem.getMimeContent(), contentItem.getAttachments());
      }
    }
  }
}

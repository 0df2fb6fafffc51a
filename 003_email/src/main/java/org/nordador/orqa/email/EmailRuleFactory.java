/*
 * Collects the email rules that nested steps register, then hands them back sorted by priority.
 * The constructor puts itself in a thread-local and runs the context's sub-steps, and only while
 * that runs does the static registerEmailRule find a factory to add to. When the sub-steps finish,
 * getEmailRulesInOrderOfPriority returns the collected rules sorted by priority.
 */
package org.nordador.orqa.email;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.email.enums.MarkAs;
import org.nordador.orqa.email.enums.YesNoAnyFilter;

public class EmailRuleFactory {
	
	/**
	 * Set only for the length of the constructor's sub-step run on this thread, which is how
	 * registerEmailRule reaches the factory without being passed it.
	 */
	private static final ThreadLocal<EmailRuleFactory> currentEmailRuleFactory = new ThreadLocal<>();
	private final List<EmailRule> emailRuleSet = new ArrayList<>();
	private final Set<String> ruleIds = new LinkedHashSet<>();
	
	public EmailRuleFactory(ExecutionContext context) {
		if (context.getSubSteps() != null) {
			currentEmailRuleFactory.set(this);
			// The finally block clears the thread-local even if a sub-step throws, so a later call
			// on this thread fails instead of adding to a finished factory.
			try {
				context.executeSubSteps();
			} finally {
				currentEmailRuleFactory.remove();
			}
		}
	}
	
	public static void registerEmailRule(String ruleId, Integer priority, String from, String subject, String body,
			YesNoAnyFilter hasAttachment, YesNoAnyFilter markedImportant, Object targetFolder,
			EmailSession targetFolderSession, boolean delete, MarkAs markAs) throws Exception {
		EmailRuleFactory ruleFactory = currentEmailRuleFactory.get();
		if (ruleFactory == null)
			throw new RuntimeException("This operation is only allowed beneath a 'Process Email Rules' step");
		
		ruleFactory.addRule(
			ruleId, priority, from, subject, body, 
			hasAttachment, markedImportant, 
			targetFolder, targetFolderSession, delete, markAs);
	}
		
	private void addRule(String ruleId, Integer priority, String from, String subject, String body,
			YesNoAnyFilter hasAttachment, YesNoAnyFilter markedImportant, Object targetFolder,
			EmailSession targetFolderSession, boolean delete, MarkAs markAs) throws Exception {
		// A blank ID becomes the rule's 1-based position, so the third rule gets "3". Generated
		// IDs go through the same duplicate check, so a later explicit "3" is rejected.
		if (ruleId == null || ruleId.trim().isEmpty())
			ruleId = Integer.toString(emailRuleSet.size() + 1);
		
		if (ruleIds.contains(ruleId))
			throw new RuntimeException(String.format("Duplicate email rule ID: %s", ruleId));
		else
			ruleIds.add(ruleId);
		
		emailRuleSet.add(new EmailRule(
			ruleId, priority, from, subject, body, 
			hasAttachment, markedImportant, targetFolder, targetFolderSession, 
			delete, markAs));
	}
	
	public List<EmailRule> getEmailRulesInOrderOfPriority() {
		List<EmailRule> result = new ArrayList<>(emailRuleSet.size());
		
		Map<Integer, List<EmailRule>> priorityMap = new TreeMap<>();
		for (EmailRule emailRule : emailRuleSet) {
			// A missing priority maps to Integer.MAX_VALUE so it sorts last. The TreeMap orders
			// buckets ascending, and within a bucket registration order is kept: priorities 5,
			// null, 1 come out as 1, 5, null.
			Integer priority = 
				emailRule.getPriority() == null ? Integer.MAX_VALUE : emailRule.getPriority(); 
				
			if (!priorityMap.containsKey(priority))
				priorityMap.put(priority, new ArrayList<>());
			priorityMap.get(priority).add(emailRule);
		}
			
		for (List<EmailRule> prioritySet : priorityMap.values())
			result.addAll(prioritySet);
		
		return result;
	}
}

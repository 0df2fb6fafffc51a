/*
 * The email rule step that runs beneath Process Email Rules: it registers one rule with the
 * arguments of EmailRuleFactory.registerEmailRule (markAs is Unchanged unless given). A target
 * folder path is found through the named targetSession, or else through the session the rules are
 * processed on.
 */
package org.nordador.orqa.email;

import java.util.Map;

import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.core.execution.IExecutor;
import org.nordador.orqa.email.enums.MarkAs;
import org.nordador.orqa.email.enums.YesNoAnyFilter;

public class EmailRuleStep implements IExecutor {

	@Override
	public Object execute(ExecutionContext context, Map<String, Object> arguments) throws Exception {
		String targetSessionName = (String)arguments.get("targetSession");
		EmailSession targetSession = targetSessionName != null ? EmailSessionManager.INSTANCE.getSession(targetSessionName)
				: EmailSessionManager.INSTANCE.getLastSessionUsedByThisThread();
		if (targetSessionName != null && targetSession == null)
			throw new Exception(String.format("No email session named '%s'", targetSessionName));

		Boolean delete = (Boolean)arguments.get("delete");
		EmailRuleFactory.registerEmailRule(
				(String)arguments.get("ruleId"),
				(Integer)arguments.get("priority"),
				(String)arguments.get("from"),
				(String)arguments.get("subject"),
				(String)arguments.get("body"),
				(YesNoAnyFilter)arguments.get("hasAttachment"),
				(YesNoAnyFilter)arguments.get("markedImportant"),
				arguments.get("targetFolder"),
				targetSession,
				delete != null && delete,
				arguments.get("markAs") != null ? (MarkAs)arguments.get("markAs") : MarkAs.UNCHANGED);
		return null;
	}
}

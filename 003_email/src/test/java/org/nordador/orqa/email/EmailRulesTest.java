/*
 * Checks the rule expression language, and the ordering and validation of email rules, without any
 * mail server. Rule steps are built as ExecutionContext.Step entries under a context named
 * EmailProcessRules, which EmailRuleFactory reads to build and order the rules. An EmailRuleStep
 * executed in a context with any other name is refused.
 */
package org.nordador.orqa.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.nordador.orqa.core.execution.ExecutionContext;

public class EmailRulesTest {

	@Test
	public void expressionsParseOperatorsAndMatchWholeText() throws Exception {
		// "*invoice*" matches text containing the word whatever its case, and AND NOT drops any
		// text containing "paid": "Invoice 42" passes, "invoice 42 paid" fails on the NOT, and
		// "receipt" fails the first term.
		EmailRuleExpression expression = new EmailRuleExpression("*invoice* AND NOT *paid*", "subject");
		assertTrue(expression.matches("Invoice 42"));
		assertFalse(expression.matches("invoice 42 paid"));
		assertFalse(expression.matches("receipt"));

		// Words match the whole text, case aside; OR binds looser than AND.
		EmailRuleExpression alternatives = new EmailRuleExpression("hello OR *bye* AND *friend*", "subject");
		assertTrue(alternatives.matches("HELLO"));
		// Fails because a bare word has to equal the whole text, not merely occur in it.
		assertFalse(alternatives.matches("say hello"));
		assertTrue(alternatives.matches("goodbye my friend"));
		// With AND binding tighter, "goodbye" matches *bye* but not *friend*, and it does not
		// equal hello either, so it fails.
		assertFalse(alternatives.matches("goodbye"));

		EmailRuleExpression grouped = new EmailRuleExpression("(hello OR *bye*) AND *friend*", "subject");
		// "hello" satisfies the group in parentheses but lacks friend, so the AND fails.
		assertFalse(grouped.matches("hello"));
		// Inside quotes, AND is literal text rather than an operator, and the match still ignores
		// case.
		assertTrue(new EmailRuleExpression("\"quoted AND text\"", "subject").matches("quoted and text"));
	}

	/**
	 * Takes rule id and priority in pairs, so the argument count must be even; a null priority
	 * stays a null argument instead of a number.
	 */
	private static ExecutionContext rules(String... ruleIdsAndPriorities) {
		List<ExecutionContext.Step> steps = new ArrayList<>();
		for (int i = 0; i < ruleIdsAndPriorities.length; i += 2) {
			Map<String, Object> arguments = new LinkedHashMap<>();
			arguments.put("ruleId", ruleIdsAndPriorities[i]);
			arguments.put("priority", ruleIdsAndPriorities[i + 1] == null ? null : Integer.valueOf(ruleIdsAndPriorities[i + 1]));
			steps.add(new ExecutionContext.Step(new EmailRuleStep(), arguments));
		}
		return new ExecutionContext("EmailProcessRules", steps);
	}

	@Test
	public void rulesComeInPriorityOrderWithUnprioritisedLast() {
		List<String> order = new ArrayList<>();
		// Lower priority numbers come first, so c at 1 comes before a at 5, and b, which has no
		// priority, comes last.
		for (EmailRule rule : new EmailRuleFactory(rules("a", "5", "b", null, "c", "1", null, "5")).getEmailRulesInOrderOfPriority()) {
			order.add(rule.getRuleId());
		}
		assertEquals(Arrays.asList("c", "a", "4", "b"), order);
	}

	@Test
	public void duplicateRuleIdIsRefused() {
		try {
			// The constructor itself throws on the second "a", so fail is reached only if the
			// duplicate is accepted.
			new EmailRuleFactory(rules("a", "1", "a", "2"));
			fail("duplicate accepted");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Duplicate email rule ID: a"));
		}
		try {
			// With an empty argument map the error still names the step's placement, so the check
			// on the enclosing step is the one that fires.
			new EmailRuleStep().execute(new ExecutionContext("EmailRule", null), new LinkedHashMap<>());
			fail("rule outside Process Email Rules accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("beneath a 'Process Email Rules' step"));
		}
	}
}

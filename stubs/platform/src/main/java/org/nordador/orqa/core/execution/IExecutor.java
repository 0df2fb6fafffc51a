/*
 * Stands in for the automation platform's action contract: the platform runs an action with the
 * step's context and its arguments, and keeps what it returns.
 */
package org.nordador.orqa.core.execution;

import java.util.Map;

public interface IExecutor {

    Object execute(ExecutionContext context, Map<String, Object> arguments) throws Exception;
}

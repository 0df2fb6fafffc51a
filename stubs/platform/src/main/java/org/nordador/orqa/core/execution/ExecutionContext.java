/*
 * Stands in for the automation platform's step context: the step's name and start time, its
 * sub-steps (each an action with its arguments); it prints the warnings and errors it is given.
 */
package org.nordador.orqa.core.execution;

import java.util.List;
import java.util.Map;

public class ExecutionContext {

    /**
     * A sub-step: the action it runs and its arguments.
     */
    public static class Step {
        private final IExecutor action;
        private final Map<String, Object> arguments;

        public Step(IExecutor action, Map<String, Object> arguments) {
            this.action = action;
            this.arguments = arguments;
        }

        public IExecutor getAction() {
            return action;
        }

        public Map<String, Object> getArguments() {
            return arguments;
        }
    }

    private final String name;
    private final long startTimeMillis = System.currentTimeMillis();
    private final List<Step> subSteps;

    public ExecutionContext(String name, List<Step> subSteps) {
        this.name = name;
        this.subSteps = subSteps;
    }

    public String getName() {
        return name;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    /**
     * Null when the step has no sub-steps.
     */
    public List<Step> getSubSteps() {
        return subSteps == null || subSteps.isEmpty() ? null : subSteps;
    }

    /**
     * Runs every sub-step in order, each with a context of its own; a failing one stops the
     * others.
     */
    public void executeSubSteps() {
        if (subSteps == null) {
            return;
        }
        for (Step step : subSteps) {
            try {
                step.action.execute(new ExecutionContext(step.action.getClass().getSimpleName(), null), step.arguments);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void reportWarning(String warning) {
        System.err.println("WARNING: " + warning);
    }

    public void reportError(Throwable error) {
        System.err.println("ERROR: " + error);
    }
}

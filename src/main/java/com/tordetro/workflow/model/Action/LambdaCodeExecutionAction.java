/*
 * Prepares a Lambda code-execution action and records its place in a workflow. execute only stores
 * parameters resolved from the workflow, while saveActionResultsHandler points the state machine
 * at the given state with a PENDING status and writes the state and action ids into the workflow's
 * data store.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.workflow.model.SourceConfig;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.StateMachine;
import com.tordetro.workflow.model.Workflow;

import org.json.simple.JSONObject;

public class LambdaCodeExecutionAction extends DataProcessorAction {

    private static final CustomLogger logger = CustomLogger.getLogger(LambdaCodeExecutionAction.class);

    @Override
    public String execute(Workflow workflow, State state, SourceConfig sourceConfig, JSONObject webhookPayload) throws Exception {
        // Nothing runs here, and the null return carries no result.
        this.setFunctionParams(resolveFunctionParams(workflow));
        return null;
    }

    public void saveActionResultsHandler(Workflow workflow, State state){
        try{
            StateMachine stateMachine = workflow.getStateMachine();
            // The state machine now starts from this state and is marked PENDING.
            stateMachine.setStartState(state.getId());
            stateMachine.setCurrentExecutionState("PENDING");

            workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);
        } catch (Exception e){
            // Failures are logged and swallowed, so callers never get an exception.
            logger.error("Error while saving action results for Lambda Code Execution action. Error: ", e.getMessage());
            e.printStackTrace();
        }
    }
}

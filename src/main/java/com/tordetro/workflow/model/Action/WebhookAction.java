/*
 * Extends the REST action with a wait-for-callback lifecycle. saveActionResultsHandler moves a
 * not-started action to PENDING and launches startWebhookActionTimeoutCheck; a later call on a
 * pending action runs the completion flow with the delivered results. The background check polls
 * the persisted workflow state until the action leaves PENDING or its timeout elapses, then
 * records a timeout error and saves the workflow.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.workflow.model.Ref.RefActionType;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.SourceConfig;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.simple.JSONObject;

public class WebhookAction extends RestAction
{

	private static final CustomLogger logger = CustomLogger.getLogger(WebhookAction.class);

	@JsonProperty("include_tordetro_metadata_in_payload")
	private boolean includeTordeTroMetadataInPayload;

	public boolean getIncludeTordeTroMetadataInPayload()
	{
		return includeTordeTroMetadataInPayload;
	}

	public void setIncludeTordeTroMetadataInPayload(boolean includeTordeTroMetadataInPayload)
	{
		this.includeTordeTroMetadataInPayload = includeTordeTroMetadataInPayload;
	}

	@Override
	public String execute(Workflow workflow, State state, SourceConfig sourceConfig, JSONObject webhookPayload) throws Exception
	{

		return super.execute(workflow, state, sourceConfig, webhookPayload);
	}

	/**
	 * Calls in any other execution state do nothing.
	 */
	public void saveActionResultsHandler(Workflow workflow, State state, String actionResults, String workflowStateGetUrlApi)
	{
		logger.info("This is a Webhook type action and it's current execution state is", this.getCurrentExecutionState());

		if (RefExecutionState.isNotStarted(this.getCurrentExecutionState()))
		{
			workflow.getStateMachine().setStartState(state.getId());
			workflow.getStateMachine().findState(state.getId()).updateStateMetadata("PENDING", null);
			updateActionMetadata(workflow.getWorkflowDataStore(), null, null, "PENDING", null);
			workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);
			startWebhookActionTimeoutCheck(workflow, state, workflowStateGetUrlApi);
		}
		else if (RefExecutionState.isPending(this.getCurrentExecutionState()))
		{
			executeActionCompletionFlow(workflow, state, actionResults);
		}
	}

	/**
	 * Returns true when there is nothing to wait for or the stored action has moved on, and false
	 * on timeout, interruption or any other error.
	 */
	public boolean checkWebhookActionTimeout(Workflow workflow, State state, String workflowStateGetUrlApi)
	{
		try
		{
			if (!RefActionType.isWebhook(getActionType()) || !RefExecutionState.isPending(getCurrentExecutionState()))
			{
				return true;
			}

			int timeout = (int) findTimeout(workflow);

			// Polls twice per timeout window: a 60-second timeout sleeps 30000 ms per round, and
			// integer division makes a 1-second timeout sleep 0 ms.
			int sleepTime = (timeout / 2) * 1000;

			Action loadedAction;
			int timePassed;
			do
			{

				Thread.sleep(sleepTime);

				// Status is read from a freshly loaded copy of the workflow, while timePassed is
				// measured from this instance's start time.
				Workflow loadedWorkflow = Workflow.loadWorkflowState(workflow.getWorkflowDataStore(), workflowStateGetUrlApi);

				State loadedState = loadedWorkflow.getStateMachine().findState(state.getId());

				loadedAction = loadedState.findAction(getId());
				timePassed = (int) ((System.currentTimeMillis() - getStartTime()) / 1000);

				logger.info("Execution time passed for action " + getId() + " is " + timePassed + " seconds. Timeout is " + timeout + " seconds.");

				if (!(RefActionType.isWebhook(loadedAction.getActionType())) || !(RefExecutionState.isPending(loadedAction.getCurrentExecutionState())))
				{
					logger.info("Action state has changed from pending. Exiting timeout check.");
					return true;
				}
			}
			while (timePassed < timeout);

			logger.info("Current state ", loadedAction.getCurrentExecutionState());

			String errorMessage = String.format("Error: Action %s for state '%s' timed out after %d seconds.", getId(), state.getId(), timeout);

			// The timeout error is applied to the in-memory workflow, which is then saved so the
			// stored state shows the failure.
			handleError(workflow, state, errorMessage, true);

			workflow.saveWorkflowState();

			return false;
		}

		catch (InterruptedException e)
		{
			// Restores the interrupt flag cleared by the interrupted sleep before reporting
			// failure.
			Thread.currentThread().interrupt();
			logger.error("Thread interrupted while checking async action timeout. Error: ", e.getMessage());
			return false;
		}
		catch (Exception e)
		{
			logger.error("Error while checking async action timeout. Error: ", e.getMessage());
			return false;
		}
	}

	public void startWebhookActionTimeoutCheck(Workflow workflow, State state, String workflowStateGetUrlApi)
	{
		// Runs the blocking check on its own named thread so the caller returns at once despite
		// the sleeps.
		new Thread(() ->
		{
			try
			{
				boolean result = checkWebhookActionTimeout(workflow, state, workflowStateGetUrlApi);
				logger.info("Async action timeout check completed with result: " + result);
			}
			catch (Exception e)
			{
				logger.error("Exception in async action timeout check: ", e);
			}
		}, "AsyncActionTimeoutChecker").start();
	}

}

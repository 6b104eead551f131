/*
 * Runs workflows made of a state machine whose task states each hold actions. A new workflow
 * enters through startExecution and a webhook callback through resumeExecution; both hand the
 * Workflow to executeStateMachine, which walks states by name until "END" and calls
 * performStateActions for task states. That method runs a state's actions concurrently on the pool
 * behind workflowThreadExecutor, and a true result halts the walk so a webhook action can wait for
 * its callback. A resumed run passes over states already completed or errored, and the workflow
 * state is saved after each action so a later resume sees progress.
 */
package com.tordetro.workflow.service;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Action.CustomFunctionAction;
import com.tordetro.workflow.model.Action.JdbcAction;
import com.tordetro.workflow.model.Action.RestAction;
import com.tordetro.workflow.model.Ref.RefActionType;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.Ref.RefStateType;
import com.tordetro.workflow.model.SourceConfig;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.StateMachine;
import com.tordetro.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@Component
public class WorkflowExecutionService {

    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowExecutionService.class);

    @Autowired
    private DataSourceFactory dataSourceFactory;

    /**
     * Must be a ThreadPoolTaskExecutor, because performStateActions casts it to reach the
     * underlying JDK pool.
     */
    @Autowired
    @Qualifier("workflowThreadExecutor")
    private TaskExecutor workflowThreadExecutor;
    /**
     * Handed to custom function actions just before they execute.
     */
    @Value(value = "${python.code.execution.api}")
    private String pythonCodeExecutionApi;

    /**
     * Used to load a saved workflow on resume and passed to every saveActionResults call.
     */
    @Value("${get.workflow_state.url.api}")
    private String workflowStateGetUrlApi;

    /**
     * Rejects old-format workflows, reporting to the UI and log; otherwise maps the JSON to a
     * Workflow and runs it from its start state with no webhook payload. Any exception is logged
     * and not rethrown.
     */
    public void startExecution(JSONObject workflowJson) {
        try {
            logger.info("Starting execution.....");
            if (isOldWorkflow(workflowJson)) {
                String errorMessage = "Old workflows are not supported on gateways running version 1.3.0 or newer.";
                LogHandler.sendInvalidWFLogMessageToUI(workflowJson, errorMessage);
                logger.error(errorMessage);
                return;
            }
            Workflow workflow = JsonObjectMapperUtil.getObjectFromJsonObject(workflowJson, Workflow.class);
            executeStateMachine(workflow, null);
        } catch (Exception e) {
            logger.error("Error while executing workflow. Error : ", e.getMessage());
            e.printStackTrace();
        }
    }

    public void resumeExecution(JSONObject webhookPayload) {
        try {
            // Reloads the saved workflow named by the payload's "tordetro_metadata" object,
            // because the earlier run stopped when a webhook action went pending.
            Workflow workflow = Workflow.loadWorkflowState((JSONObject) webhookPayload.get("tordetro_metadata"), workflowStateGetUrlApi);
            // Setting RESUMED and saving before running means a second delivery of the same
            // callback finds a resumed, completed or errored machine and does nothing.
            if (!RefExecutionState.isCompletedOrErroredorResumed(workflow.getStateMachine().getCurrentExecutionState())) {
                workflow.getStateMachine().setCurrentExecutionState("RESUMED");
                workflow.saveWorkflowState();
                executeStateMachine(workflow, webhookPayload);
            }
        } catch (Exception e) {
            logger.error("Error while resuming workflow. Error :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The old format is detected by "state_machine.states" being a JSON object; any other value,
     * including an absent one, counts as current, as does a null workflow.
     */
    public boolean isOldWorkflow(JSONObject workflowJson) {
        if (workflowJson == null) {
            return false;
        }

        JSONObject stateMachine = (JSONObject) workflowJson.get("state_machine");
        Object states = stateMachine.get("states");
        return states instanceof JSONObject;
    }

    /**
     * Returns the extracted MAC address untrimmed and stores a trimmed copy under
     * "detected_mac_address" in the payload. If extraction fails, the machine is marked ERRORED,
     * all states fail, the state is saved and null is returned; a null payload also yields null.
     */
    public String getMacAddress(Workflow workflow, JSONObject webhookPayload) {
        String macAddress = null;
        if (webhookPayload != null) {
            try {
                macAddress = MacAddressExtractor.extractMacAddress(workflow, webhookPayload);
                if (Util.isNotNullOrEmpty(macAddress)) {
                    webhookPayload.put("detected_mac_address", macAddress.trim());
                } else {
                    System.out.println("Detected mac address is null or empty.");
                }
            } catch (Exception e) {
                logger.info("Error while getting mac address. Error: ", e.getMessage());
                LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), e.getMessage(), true, 500);
                workflow.getStateMachine().setCurrentExecutionState("ERRORED");
                workflow.failAllStates();
                workflow.saveWorkflowState();
            }
        } else {
            logger.info("Unable to get MAC Address because webhook payload is null or empty.");
        }
        return macAddress;
    }

    public void executeStateMachine(Workflow workflow, JSONObject webhookPayload) {
        try {
            StateMachine stateMachine = workflow.getStateMachine();
            String nextState = stateMachine.getStartState();
            final String END_STATE = "END";
            logger.info("Executing State Machine :", stateMachine.getStateMachineName());

            // States are looked up by name on each pass, and the END comparison ignores case, so
            // "end" also terminates.
            while (!nextState.equalsIgnoreCase(END_STATE)) {
                State currentState = stateMachine.findState(nextState);

                // Completed or errored states are skipped, not rerun, which lets a resumed run
                // move past the work done before the webhook pause.
                if (RefExecutionState.isCompleted(currentState.getCurrentExecutionState()) || RefExecutionState.isErrored(currentState.getCurrentExecutionState())) {
                    logger.info("State is not valid to be executed. State's status is ", currentState.getCurrentExecutionState(), " and ID is : ", currentState.getId());
                    nextState = currentState.getNextState();
                    continue;
                } else {
                    logger.info("Executing State :", currentState.getId());
                }
                if (RefStateType.isTask(currentState.getStateType())) {
                    boolean stopExecution = performStateActions(workflow, currentState, webhookPayload);
                    // A true result means a webhook action is waiting, so the method returns
                    // without the END finalization; a later resume re-enters from the start state.
                    if (stopExecution) {
                        logger.info("Stopping execution...");
                        return;
                    }
                } else {
                    // Non-task states run nothing, and the walk moves on to their next state.
                    logger.info("Invalid State type. State type :", currentState.getStateType());
                }

                nextState = currentState.getNextState();
                logger.info("Next state :", nextState);

                // Finalization happens after the last state before END. The machine becomes
                // COMPLETED unless that state is still pending. Outputs are cleared only after
                // responses are generated from them, and then the state JSON and response files
                // are uploaded.
                if (nextState.equalsIgnoreCase(END_STATE)) {
                    if (!RefExecutionState.isPending(currentState.getCurrentExecutionState())) {
                        stateMachine.setCurrentExecutionState("COMPLETED");
                    }
                    workflow.generateResponses();
                    workflow.getWorkflowDataStore().clearOutputs();
                    workflow.uploadWorkflowStateJson();
                    workflow.uploadResponseFiles();
                }
            }
        } catch (Exception e) {
            logger.error("Error while executing state machine. Error :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns true when execution must stop to wait for a webhook. All actions are submitted at
     * once, then awaited in submission order, each with its own timeout measured from when its
     * wait begins; e.g. with timeouts 10 and 5 seconds and a first action taking nearly 10, the
     * second may run about 15 seconds before its wait expires.
     */
    public boolean performStateActions(Workflow workflow, State state, JSONObject webhookPayload) {
        List<Future<Boolean>> futures = new ArrayList<>();
        List<Action> actions = new ArrayList<>();
        List<Long> timeouts = new ArrayList<>();
        ExecutorService jdkExecutor = ((ThreadPoolTaskExecutor) workflowThreadExecutor).getThreadPoolExecutor();

        for (Action action : state.getActions()) {
            logger.info("Working on Action {}", action.getId());
            final Action currentAction = action;
            // Timeouts and actions are kept in lists parallel to futures, so index i identifies
            // the action to blame on timeout.
            long timeout = action.findTimeout(workflow);
            timeouts.add(timeout);
            actions.add(action);
            // a task of the pool itself, so that a timeout's cancel interrupts it
            Future<Boolean> future = jdkExecutor.submit(() -> {
                try {
                    SourceConfig sourceConfig = workflow.findSourceConfig(currentAction.getSourceId());

                    // A pending webhook action on resume is completed from the callback payload
                    // instead of being executed again.
                    if (RefActionType.isWebhook(currentAction.getActionType()) && RefExecutionState.isPending(currentAction.getCurrentExecutionState())) {
                        boolean stopExecution = currentAction.saveActionResults(workflow, state, webhookPayload.toJSONString(), workflowStateGetUrlApi);
                        workflow.saveWorkflowState();
                        return stopExecution;
                    } else if (RefExecutionState.isNotStarted(currentAction.getCurrentExecutionState())) {
                        LogHandler.sendActionStartLogToUI(workflow, state, currentAction);
                        String response = performTaskStateAction(workflow, state, currentAction, sourceConfig, webhookPayload);
                        if (Thread.currentThread().isInterrupted()) {
                            // timed out: the action's error stands
                            return false;
                        }
                        if (currentAction.saveActionResults(workflow, state, response, workflowStateGetUrlApi)) {
                            workflow.saveWorkflowState();
                            return true;
                        }
                    }
                    // Also reached when the action ran and saveActionResults returned false; the
                    // stop check then asks whether the action is now a pending webhook.
                    workflow.saveWorkflowState();
                    return shouldStopExecution(currentAction);
                } catch (Exception e) {
                    // A failure inside the task does not reach the waiting loop; the thread is
                    // marked interrupted and the stop decision comes from the action's current
                    // state.
                    Thread.currentThread().interrupt();
                    return shouldStopExecution(currentAction);
                }
            });
            futures.add(future);
        }
        for (int i =0; i<futures.size(); i++) {
            try {
                    // The first action that asks to stop ends the wait; later futures are not
                    // awaited, though their tasks are not cancelled.
                    if (futures.get(i).get(timeouts.get(i), TimeUnit.SECONDS)) {
                        return true;
                    }
            }catch (TimeoutException te) {
                futures.get(i).cancel(true);
                final Action timedOutAction = actions.get(i);
                logger.error("Task timed out after {} seconds.", timeouts.get(i));
                String errorMessage = String.format("Error: Action %s timed out after %d seconds",
                        timedOutAction.getId(), timeouts.get(i));
                timedOutAction.handleError(workflow, state, errorMessage, false);
                ThreadStats.logThreads();
                return false;
            }catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false; // Continue execution
    }

    /**
     * True only for a webhook action left pending, the condition in which the workflow waits for
     * its callback.
     */
    public boolean shouldStopExecution(Action action) {
        if (RefActionType.isWebhook(action.getActionType()) && RefExecutionState.isPending(action.getCurrentExecutionState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Injects what each action type needs before execute. The custom function action gets the
     * Python execution URL, the JDBC action the data source factory, and the REST action an empty
     * StringBuilder so each run starts a new consolidated response. Failures are logged and
     * rethrown to the submitting task.
     */
    public String performTaskStateAction(Workflow workflow, State state, Action action, SourceConfig sourceConfig, JSONObject webhookPayload) throws Exception {
        String response = "";
        try{
            if (RefActionType.isCustomFunction(action.getActionType())) {
                ((CustomFunctionAction) action).setPythonCodeExecutionApiUrl(pythonCodeExecutionApi);
            }
            else if (RefActionType.isJdbc(action.getActionType())) {
                ((JdbcAction) action).setDataSourceFactory(dataSourceFactory);
            } else if(RefActionType.isRest(action.getActionType())){
                ((RestAction)action).setConsolidatedResponse(new StringBuilder());
            }
            response = action.execute(workflow, state, sourceConfig, webhookPayload);
        } catch (Exception e) {
            logger.error("Error occurred while performing action. Details: " + e.getMessage(), e);
            throw e;
        }
        return response;
    }
}

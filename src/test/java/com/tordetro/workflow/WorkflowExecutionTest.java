package com.tordetro.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordetro.TestAgent;
import com.tordetro.TestDatabases;
import com.tordetro.initializer.EmbeddedJetty;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.WorkflowExecutionService;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkflowExecutionTest {

	private static WorkflowExecutionService engine;

	private static Process pythonService;

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
		TestDatabases.postgres("saws_workflow", "create table orders(id int primary key, customer text, amount numeric(8,2))",
				"insert into orders values (1,'acme',10.5),(2,'globex',20),(3,'acme',7)");
		engine = EmbeddedJetty.getApplicationContext().getBean(WorkflowExecutionService.class);
		pythonService = new ProcessBuilder("python3", new File("../../stubs/python_service/python_service.py").getAbsolutePath(), "18185")
				.inheritIO().start();
		for (int attempt = 0; attempt < 100; attempt++) {
			try (Socket listening = new Socket("127.0.0.1", 18185)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stop() {
		pythonService.destroy();
	}

	// A workflow of the given states, with the stand-in's API, the test database and the stand-in's S3 target
	private static JSONObject workflow(String executionId, String states, String extra) throws Exception {
		return (JSONObject) new JSONParser().parse("{\"state_machine\":{\"state_machine_name\":\"test\",\"start_state\":\"first\","
				+ "\"default_timeout\":60,\"states\":[" + states + "]},"
				+ "\"workflow_data_store\":{\"context\":{\"execution_id\":\"" + executionId + "\",\"account_id\":\"acct-1\","
				+ "\"browser_websocket_connection_id\":\"browser-1\"},\"outputs\":{}},"
				+ "\"source_configs\":[{\"src_id\":\"api\",\"domain\":\"https://localhost:9443\",\"auth_info\":{\"auth_type\":\"API_KEY\","
				+ "\"headers\":{\"x-api-key\":\"crm-key\"}}},{\"src_id\":\"db\",\"src_type\":\"PSQ\","
				+ TestDatabases.postgresConnection("saws_workflow") + "}],"
				+ "\"s3_pre_signed_post_url\":{\"url\":\"https://localhost:9443/s3\",\"fields\":{\"key\":\"workflows/" + executionId
				+ "/${filename}\"}}" + extra + "}");
	}

	private static Workflow savedState(String executionId) throws Exception {
		String state = Files.readString(TestAgent.CLOUD.resolve("out/s3/workflows/" + executionId + "/workflow_state.json"));
		return JsonObjectMapperUtil.getObjectFromJsonString(state, Workflow.class);
	}

	private static String decryptedResult(String executionId, String file) throws Exception {
		return CryptographicUtil.decrypt(Files.readString(Path.of("data_analysis/workflow", executionId, file)));
	}

	@Test
	void restThenJdbcUsingTheRestOutputCompletesWithEncryptedResults() throws Exception {
		String executionId = "wf-" + UUID.randomUUID();
		engine.startExecution(workflow(executionId,
				"{\"id\":\"first\",\"next_state\":\"query\",\"next_state_on_error\":\"END\",\"actions\":[{\"id\":\"customers\","
						+ "\"action_type\":\"REST\",\"source_id\":\"api\",\"url\":\"/api/customers\",\"method\":\"GET\","
						+ "\"query_parameters\":{\"run\":\"$$.context.execution_id\"}}]},"
						+ "{\"id\":\"query\",\"next_state\":\"END\",\"actions\":[{\"id\":\"orders\",\"action_type\":\"JDBC\",\"source_id\":\"db\","
						+ "\"query\":\"select id, amount from orders where customer = '{$$.customers.customers[0].name}' and '<account>' = 'acct-1' order by id\","
						+ "\"query_parameters\":{\"account\":\"$$.context.account_id\"}}]}",
				""));

		assertTrue(TestAgent.awaitRecorded("requests.jsonl", "/api/customers", "run=" + executionId, "\"x-api-key\":\"crm-key\"") != null);
		assertEquals(new JSONParser().parse("{\"customers\":[{\"name\":\"acme\",\"tier\":\"gold\"},{\"name\":\"globex\",\"tier\":\"silver\"}]}"),
				new JSONParser().parse(decryptedResult(executionId, "first_customers.json")));
		assertEquals(new JSONParser().parse("[{\"amount\":\"10.50\",\"id\":\"1\"},{\"amount\":\"7.00\",\"id\":\"3\"}]"),
				new JSONParser().parse(decryptedResult(executionId, "query_orders.json")));
		Workflow state = savedState(executionId);
		assertEquals("COMPLETED", state.getStateMachine().getCurrentExecutionState());
		assertEquals("SUCCESS", state.getStateMachine().findState("query").findAction("orders").getCurrentExecutionStatus());
		TestAgent.awaitRecorded("websocket.jsonl", "\"query_id\":\"" + executionId + "\"", "\"action_id\":\"orders\"", "\"is_completion_msg\":true");
		TestAgent.awaitRecorded("websocket.jsonl", "\"isSql\":true", "customer = 'acme'");
	}

	@Test
	void aJdbcActionBindsTheWorkflowsValuesAndMayFindNoRows() throws Exception {
		String executionId = "wf-" + UUID.randomUUID();
		Files.writeString(TestAgent.CLOUD.resolve("jobs/api/" + executionId + ".json"), "{\"name\":\"O'Brien\"}");
		engine.startExecution(workflow(executionId,
				"{\"id\":\"first\",\"next_state\":\"query\",\"next_state_on_error\":\"END\",\"actions\":[{\"id\":\"person\","
						+ "\"action_type\":\"REST\",\"source_id\":\"api\",\"url\":\"/api/" + executionId + "\",\"method\":\"GET\"}]},"
						+ "{\"id\":\"query\",\"next_state\":\"END\",\"actions\":[{\"id\":\"orders\",\"action_type\":\"JDBC\",\"source_id\":\"db\","
						+ "\"query\":\"select id from orders where customer = '{$$.person.name}'\"}]}",
				""));

		Workflow state = savedState(executionId);
		assertEquals("COMPLETED", state.getStateMachine().getCurrentExecutionState());
		assertEquals("SUCCESS", state.getStateMachine().findState("query").findAction("orders").getCurrentExecutionStatus());
		assertEquals("[]", decryptedResult(executionId, "query_orders.json"));
	}

	@Test
	void aFailingActionEndsItsStateErrored() throws Exception {
		String executionId = "wf-" + UUID.randomUUID();
		engine.startExecution(workflow(executionId, "{\"id\":\"first\",\"next_state\":\"END\",\"proceed_on_failure\":false,\"actions\":[{"
				+ "\"id\":\"broken\",\"action_type\":\"JDBC\",\"source_id\":\"db\",\"query\":\"select nope from orders\"}]}", ""));

		Workflow state = savedState(executionId);
		assertEquals("ERRORED", state.getStateMachine().findState("first").getCurrentExecutionState());
		assertEquals("ERRORED", state.getStateMachine().getCurrentExecutionState());
		TestAgent.awaitRecorded("websocket.jsonl", "\"query_id\":\"" + executionId + "\"", "\"status_code\":500");
	}

	@Test
	void aWebhookPausesTheRunUntilTheResumeHandlerGetsItsCallback() throws Exception {
		String executionId = "wf-" + UUID.randomUUID();
		engine.startExecution(workflow(executionId,
				"{\"id\":\"first\",\"next_state\":\"END\",\"actions\":[{\"id\":\"approval\",\"action_type\":\"WEBHOOK\",\"source_id\":\"api\","
						+ "\"url\":\"/api/webhooks\",\"method\":\"POST\",\"timeout\":60,"
						+ "\"payload\":{\"tordetro_metadata\":{\"execution_id\":\"$$.execution_id\"}}}]}",
				""));
		assertEquals("PENDING", savedState(executionId).getStateMachine().findState("first").findAction("approval").getCurrentExecutionState());

		String registration = TestAgent.awaitRecorded("requests.jsonl", "/api/webhooks", executionId);
		JSONObject sent = (JSONObject) new JSONParser().parse((String) ((JSONObject) new JSONParser().parse(registration)).get("body"));
		JSONObject callback = new JSONObject();
		callback.put("tordetro_metadata", sent.get("tordetro_metadata"));
		callback.put("approved", true);
		assertEquals("SUCCESS", TestAgent.text(TestAgent.json("/webservice/workflows/resume", callback.toJSONString())));

		long deadline = System.currentTimeMillis() + 30_000;
		while (!"COMPLETED".equals(savedState(executionId).getStateMachine().getCurrentExecutionState()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(300);
		}
		assertEquals("COMPLETED", savedState(executionId).getStateMachine().getCurrentExecutionState());
		assertTrue(decryptedResult(executionId, "first_approval.json").contains("\"approved\":true"));
		assertNull(((JSONObject) new JSONParser().parse(decryptedResult(executionId, "first_approval.json"))).get("tordetro_metadata"));
	}

	@Test
	void aCustomFunctionsResultComesFromThePythonService() throws Exception {
		String executionId = "wf-" + UUID.randomUUID();
		engine.startExecution(workflow(executionId,
				"{\"id\":\"first\",\"next_state\":\"END\",\"actions\":[{\"id\":\"total\",\"action_type\":\"CUSTOM_FUNCTION\","
						+ "\"function\":\"add\",\"function_call\":\"add(function_params['a'], function_params['b'])\","
						+ "\"function_params\":{\"a\":2,\"b\":\"$$.context.account_id\"}}]}",
				",\"custom_functions\":[{\"function\":\"add\",\"type\":\"CODE\",\"code\":\"def add(a, b):\\n    return {'sum': a, 'account': b}\"}]"));

		assertEquals(new JSONParser().parse("{\"sum\":2,\"account\":\"acct-1\"}"), new JSONParser().parse(decryptedResult(executionId, "first_total.json")));

		String failing = "wf-" + UUID.randomUUID();
		engine.startExecution(workflow(failing,
				"{\"id\":\"first\",\"next_state\":\"END\",\"actions\":[{\"id\":\"total\",\"action_type\":\"CUSTOM_FUNCTION\",\"function\":\"divide\"}]}",
				",\"custom_functions\":[{\"function\":\"divide\",\"type\":\"CODE\",\"code\":\"def divide():\\n    return 1 / 0\"}]"));
		assertEquals("null", decryptedResult(failing, "first_total.json"), "the service's error answer is no result");
	}
}

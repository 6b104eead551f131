package com.tordetro.services;

import com.tordetro.util.FileUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The thread pools of each running job, by job id; shutting them down is how a job is cancelled.
 */
public class ExecutorServiceHandler {

	private static final Map<String, List<ExecutorService>> executorServices = new ConcurrentHashMap<>();

	public static ExecutorService createExecutorService(String jobId) {
		int poolSize = Integer.parseInt(FileUtil.getPropertyWithDefault("max.database.connection.allowed", "10"));
		ExecutorService executorService = Executors.newFixedThreadPool(poolSize);
		addExecutorService(jobId, executorService);
		return executorService;
	}

	public static void addExecutorService(String jobId, ExecutorService executorService) {
		if (executorService != null) {
			executorServices.computeIfAbsent(jobId, id -> new CopyOnWriteArrayList<>()).add(executorService);
		}
	}

	public static void shutDownExecutorService(String jobId) {
		List<ExecutorService> jobExecutorServices = jobId == null ? null : executorServices.remove(jobId);
		if (jobExecutorServices != null) {
			// the queued tasks are cancelled too, so that whoever waits on their futures goes on
			jobExecutorServices.forEach(executorService -> executorService.shutdownNow().stream().filter(Future.class::isInstance)
					.forEach(task -> ((Future<?>) task).cancel(true)));
		}
	}

	public static void removeExecutorService(String jobId) {
		List<ExecutorService> jobExecutorServices = jobId == null ? null : executorServices.remove(jobId);
		if (jobExecutorServices != null) {
			jobExecutorServices.forEach(ExecutorService::shutdown);
		}
	}
}

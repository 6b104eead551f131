package com.tordetro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The PostgreSQL and MariaDB servers of this machine; tests make their own databases and tables.
 */
public class TestDatabases {

	public static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/";

	public static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/";

	// Creates the PostgreSQL database anew and runs the statements in it
	public static void postgres(String database, String... statements) throws Exception {
		try (Connection connection = DriverManager.getConnection(POSTGRES + "postgres", "postgres", "");
				Statement statement = connection.createStatement()) {
			statement.execute("drop database if exists " + database + " with (force)");
			statement.execute("create database " + database);
		}
		run(POSTGRES + database, "postgres", statements);
	}

	// Creates the MariaDB database anew and runs the statements in it
	public static void mariadb(String database, String... statements) throws Exception {
		run(MARIADB, "root", "drop database if exists " + database, "create database " + database);
		run(MARIADB + database, "root", statements);
	}

	private static void run(String url, String user, String... statements) throws Exception {
		try (Connection connection = DriverManager.getConnection(url, user, ""); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	// The statements of a stubs/sample_data file
	public static String[] sample(String file) throws Exception {
		return java.util.Arrays.stream(java.nio.file.Files.readString(java.nio.file.Path.of("../../stubs/sample_data", file))
				.replaceAll("--[^\n]*", "").split(";")).map(String::trim).filter(sql -> !sql.isEmpty()).toArray(String[]::new);
	}

	// The connection JSON fields of the agent's data sources
	public static String postgresConnection(String database) {
		return "\"host\":\"127.0.0.1\",\"port\":\"5432\",\"db_name\":\"" + database + "\",\"db_login\":\"postgres\",\"db_password\":\"\"";
	}

	public static String mariadbConnection(String database) {
		return "\"host\":\"127.0.0.1\",\"port\":\"3306\",\"db_name\":\"" + database + "\",\"db_login\":\"root\",\"db_password\":\"\"";
	}
}

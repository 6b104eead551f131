/*
 * Runs a Python snippet through the "python" command's -c option in a child process and returns
 * what it printed. It returns null when the process cannot start, the wait is interrupted, or the
 * script exits with a non-zero code.
 */
package com.tordetro.workflow.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringJoiner;

public class PythonCodeExecutor {

    public static String executePythonCode(String pythonCode) {
        ProcessBuilder processBuilder = new ProcessBuilder("python", "-c", pythonCode);
        // Merging stderr into stdout lets one stream carry error text too, and leaves no unread
        // pipe that could fill and stall the child.
        processBuilder.redirectErrorStream(true); 

        try {
            Process process = processBuilder.start();
            // Output is read to end of stream before waitFor, so a child that writes a lot is not
            // blocked on a full pipe.
            String output = captureProcessOutput(process.getInputStream());

            int exitCode = process.waitFor();
            if (exitCode != 0) {
                System.out.println("Python script exited with error code: " + exitCode);
                // a failed script gives no output, as a failure to run it does
                return null;
            }

            return output;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String captureProcessOutput(InputStream inputStream) throws IOException {
        // Lines are rejoined with \n whatever the child's line endings were, the final newline is
        // dropped, and no output gives an empty string.
        StringJoiner output = new StringJoiner("\n");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
        }
        return output.toString();
    }

    public static void main(String[] args) {
        String pythonCode = "def process_data_for_llm(data: dict):\r\n"
        		+"    import json\r\n"
        		+"    return json.dumps(data)"
        		+"\r\n"
        		+ "print(process_data_for_llm({'Name': ['John', 'Anna', 'Peter'], 'Age': [28, 24, 35], 'City': ['New York', 'Paris', 'Berlin']}))\r\n";

        String result = executePythonCode(pythonCode);
        if (result != null) {
            System.out.println("Output from Python: " + result);
        } else {
            System.out.println("Failed to execute Python code.");
        }
    }
}

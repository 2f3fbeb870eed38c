/*
 * Lets the request tests share one server process and read their settings from config.properties
 * in the working directory. Test classes that send requests call start first.
 */
package vn.com.ralmelin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/**
 * Starts the Facebook stand-in of stubs/ once per test run, with the README's command, and stops it
 * when the test JVM ends.
 */
public final class StandIn {

	private static Process process;

	private StandIn() {
	}

	public static synchronized void start() throws Exception {
		// Later calls return at once because process stays set. The method is synchronized, so two
		// concurrent callers cannot launch two servers on the same port.
		if (process != null) {
			return;
		}
		// Runs the stub as a single-file source program with this JVM's own java binary, giving it
		// the data file and port 8089.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FacebookStub.java",
				"stubs/facebook.txt", "8089").redirectErrorStream(true)
				.redirectOutput(new File("target/stand-in.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Polls the port up to 300 times, 100 ms apart, which is about 30 seconds. It returns at
		// the first connection that opens.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", 8089)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stand-in did not start: see target/stand-in.log");
	}

	public static String config(String key) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream("config.properties")) {
			properties.load(in);
		}
		// The file is read anew on each call, and a key that is absent from it gives null.
		return properties.getProperty(key);
	}
}

/*
 * Keeps one server process on localhost port 8089 for the test JVM. start() restarts it only when
 * the settings change, stop() destroys it and waits for it, and a shutdown hook registered once
 * stops it at exit. listening() is a plain connect probe, used both to wait for startup and to
 * notice a port that something else already answers on.
 */
package com.sylara.handwx;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the weather server stand-in (stubs/weather) on localhost:8089 for the tests and the start,
 * as its own process, and stops it when the JVM ends.
 */
public class Weather {
	private static Process server;
	private static List<String> running;
	private static boolean hooked;

	/**
	 * Starts the server with the given settings, e.g. "versionCode=2", unless it already runs with
	 * them; one that runs with others is stopped first.
	 */
	public static synchronized void start(String... settings) {
		if (server != null && server.isAlive() && running.equals(Arrays.asList(settings))) {
			return;
		}
		stop();
		// If the port still answers after stop, another process holds it, and no server is
		// launched.
		if (listening()) {
			return;
		}
		running = Arrays.asList(settings);
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.awt.headless=true", "stubs/weather/WeatherServer.java", "8089", "stubs/weather/data"));
		command.addAll(Arrays.asList(settings));
		try {
			server = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(new File("target/weather-server.log")).start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (!hooked) {
			Runtime.getRuntime().addShutdownHook(new Thread(Weather::stop));
			hooked = true;
		}
		// Waits at most 300 × 100 = 30000 milliseconds, giving up early if the process dies.
		for (int i = 0; i < 300 && server.isAlive(); i++) {
			if (listening()) {
				return;
			}
			sleep(100);
		}
		throw new IllegalStateException("The weather stand-in did not start: see target/weather-server.log");
	}

	public static synchronized void stop() {
		if (server != null) {
			server.destroy();
			try {
				server.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			server = null;
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket("localhost", 8089)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

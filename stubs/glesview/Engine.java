package glesview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the state of the native library "glesview": not its engines (the script engine
 * gvmx, the view engine nemesys, the SWF player tween), only a record of the calls that Java makes
 * into them, and the queues through which a caller sends out what an engine would.
 */
public final class Engine {
	/** Each native call as "lib.name arg arg ...". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** gvmx peekMessage: {message, value}. */
	public static final Queue<String[]> gvmxMessages = new ConcurrentLinkedQueue<String[]>();
	/** nemesys sendUriScheme. */
	public static final Queue<String> nemesysSends = new ConcurrentLinkedQueue<String>();
	static final Map<String, String> nemesysData = new ConcurrentHashMap<String, String>();
	/** tween getEvent. */
	public static final Queue<String[]> tweenEvents = new ConcurrentLinkedQueue<String[]>();
	/** tween countLoadQueue, getLoadQueue and setLoadedData. */
	public static final List<String> tweenLoadQueue = Collections.synchronizedList(new ArrayList<String>());

	private Engine() {}

	static void record(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name);
		for (Object arg : args) {
			sb.append(' ').append(arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.UTF_8) : arg);
		}
		calls.add(sb.toString());
	}

	/** Clears the record and the queues: static state outlives a Robolectric test. */
	public static void reset() {
		calls.clear();
		gvmxMessages.clear();
		nemesysSends.clear();
		nemesysData.clear();
		tweenEvents.clear();
		tweenLoadQueue.clear();
	}

	/** Runs the main looper until the entry is in the log, as it may come from another thread. */
	public static void await(List<String> log, String entry) throws InterruptedException {
		for (int i = 0; i < 500 && !log.contains(entry); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!log.contains(entry)) {
			throw new AssertionError("missing: " + entry + " in " + Arrays.toString(log.toArray()));
		}
	}
}

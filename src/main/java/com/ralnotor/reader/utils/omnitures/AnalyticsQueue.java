package com.ralnotor.reader.utils.omnitures;

import android.content.Context;

import com.ralnotor.reader.mediators.DebugMediator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Queue of analytics events. Each event carries the current ReaderEnvironment variables plus its
 * own parameters. No analytics server is configured, so events are only kept in memory (the most
 * recent MAX_EVENTS) and handed to the debug screen. Safe to call from any thread.
 */
public class AnalyticsQueue {

	private static final int MAX_EVENTS = 100;

	private static final LinkedList<DebugDataHolder> queue = new LinkedList<DebugDataHolder>();

	/** Application context, set by init. */
	static volatile Context context;

	/**
	 * One event as shown on the debug analytics page.
	 */
	public static class DebugDataHolder {
		public String template;
		public HashMap<String, Object> params;
	}

	public static void init(Context ctx) {
		// volatile so other threads see the context that init sets.
		context = ctx;
	}

	/**
	 * @param event dotted event name, e.g. "application.launch"
	 * @param params event parameters (label, ...), may be null; they override environment
	 *            variables of the same name
	 */
	public static void put(String event, Map<String, String> params) {
		DebugDataHolder holder = new DebugDataHolder();
		holder.template = event;
		holder.params = new HashMap<String, Object>();
		// putAll iterates the synchronized map, so it must hold the map's lock.
		synchronized (ReaderEnvironment.variables) {
			holder.params.putAll(ReaderEnvironment.variables);
		}
		if (params != null) {
			// Event parameters are added after the environment, so they win on equal keys.
			holder.params.putAll(params);
		}
		synchronized (queue) {
			queue.addLast(holder);
			// Only the newest MAX_EVENTS events (100) are kept; the oldest is dropped.
			if (queue.size() > MAX_EVENTS) {
				queue.removeFirst();
			}
		}
		// Handed on outside the queue lock.
		DebugMediator.getInstance().addOmnitureStats(holder);
	}
}

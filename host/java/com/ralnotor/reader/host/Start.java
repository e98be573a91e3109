// The start program: starts the stub servers and launches the app in Robolectric, its host, then
// reads what a person does on the phone from standard input, one command a line, and prints what
// the screen shows after each. `help` lists the commands.
package com.ralnotor.reader.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StubServers;

/**
 * Runs as a JUnit test under Robolectric, so the app's Android classes run on the plain JVM.
 * Native graphics mode makes drawing produce real pixels for the png command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private static final String HELP = String.join("\n",
			"show                      print the screen again",
			"menu                      list the options menu; menu <title> selects an item",
			"tap <text>                tap the view showing that text",
			"link <url>                tap a link in the shown page",
			"js <bridge> <method> [arg ...]  call the page's JavaScript bridge as its script would",
			"type <text>               type into the focused field; type <field>=<text> into the field with that hint",
			"back | search             press Back or Search",
			"start                     tap the app's icon: start it again once it has been left",
			"push <message id>         deliver a push notification for that message and open it",
			"wait <seconds>            let the app run",
			"storage <state>           the SD card's state: mounted, removed, ...",
			"png <file>                save the screen as a PNG",
			"quit");

	/**
	 * Runs the single phone test through JUnitCore. The exit status is 1 when the test fails, for
	 * example when an exception escapes the command loop.
	 */
	public static void main(String[] args) {
		int failures = JUnitCore.runClasses(Start.class).getFailureCount();
		System.exit(failures == 0 ? 0 : 1);
	}

	@Test
	public void phone() throws Exception {
		// The stub servers start before the app launches, so the app's first requests already find
		// them.
		StubServers servers = StubServers.start(StubServers.PORT, new File("stubs/server/data"));
		Phone phone = Phone.launch(Phone.launcherIntent());
		System.out.println(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// The loop ends at the end of standard input or at a line that is just "quit".
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			// The command is the first word and the rest is everything after it, trimmed. For
			// example, "tap  Open file" gives command "tap" and rest "Open file".
			String command = line.split(" ")[0];
			String rest = line.substring(command.length()).trim();
			try {
				System.out.println("> " + line);
				switch (command) {
				case "show":
					break;
				case "menu":
					// Without a title this lists the visible item titles, one per line. With a
					// title it prints nothing on success.
					System.out.println(rest.isEmpty() ? String.join("\n", phone.menu()) : phone.menu(rest) ? "" : "no such item");
					break;
				case "tap":
					System.out.println(phone.tap(rest) ? "" : "nothing shows " + rest);
					break;
				case "link":
					phone.link(rest);
					break;
				case "js":
					// For "js app open 3 x", the bridge is "app", the method is "open" and the
					// arguments are ["3", "x"]. With fewer than two words the array size goes
					// negative, and the RuntimeException is reported as failed.
					String[] words = rest.split(" ");
					String[] values = new String[words.length - 2];
					System.arraycopy(words, 2, values, 0, values.length);
					System.out.println("returned: " + phone.js(words[0], words[1], values));
					break;
				case "type":
					// Only an '=' after at least one character splits field and text. "type
					// Name=Ann" types Ann into the field hinted Name, while "type =x" types "=x"
					// into the focused field.
					int eq = rest.indexOf('=');
					phone.type(eq > 0 ? rest.substring(0, eq) : null, eq > 0 ? rest.substring(eq + 1) : rest);
					break;
				case "back":
					phone.back();
					break;
				case "search":
					phone.search();
					break;
				case "start":
					phone.start(Phone.launcherIntent());
					break;
				case "push":
					phone.push(rest);
					break;
				case "storage":
					ShadowEnvironment.setExternalStorageState(rest);
					break;
				case "wait":
					// Seconds become milliseconds. settle can return earlier, once the app has
					// been quiet for six rounds.
					phone.settle(Long.parseLong(rest) * 1000);
					break;
				case "png":
					phone.png(new File(rest));
					System.out.println("saved " + rest);
					break;
				default:
					System.out.println(HELP);
					// An unknown command prints the help and skips the screen print below.
					continue;
				}
			} catch (RuntimeException e) {
				System.out.println("failed: " + e);
			}
			// screen() also reports toasts and outgoing intents that are new since the previous
			// call, and then forgets those intents.
			System.out.println(phone.screen());
		}
		servers.stop();
	}
}

/*
 * Checks the client overlay through Main.start, which takes a flag and the list it prints into and
 * returns a consumer that takes one input line at a time. Each test types lines such as frame,
 * click, chat or open and compares the printed lines: the corner text and what hides it, name tags
 * taken from tab list names, the tab row that filters chat, chat kept across a transfer, and no
 * tab row when started with true.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Each test starts a client through the client start and types lines at it. */
class ClientTest {
	private static final String SOUND = "sound: minecraft:ui.button.click pitch 1.0";
	private final List<String> printed = new ArrayList<>();
	private Consumer<String> client;

	/**
	 * Slices from the size before these lines, so only their output is returned; the copy stays
	 * fixed while later runs append.
	 */
	private List<String> run(String... lines) {
		int from = printed.size();
		for (String line : lines) client.accept(line);
		return List.copyOf(printed.subList(from, printed.size()));
	}

	/** The chat lines of a frame: drawn at x 4, each "text \"...\" at 4,Y ...". */
	private static List<String> chat(List<String> frame) {
		// substring(6) drops the leading six characters 'text "', so 'text "hi" at 4,200 ...'
		// yields hi.
		return frame.stream().filter(l -> l.contains("\" at 4,")).map(l -> l.substring(6, l.indexOf("\" at"))).toList();
	}

	@Test
	void watermarkInTheCornerHiddenWithF1DebugAndChat() throws Exception {
		client = Main.start(false, printed);
		// 427x240 GUI, 6 px a character: each line ends 2 px before the right edge, the last 2 px above the bottom
		List<String> shown = List.of("frame", "text \"ПРОЕКТ: DELIRIUM\" at 329,218 color FFFFFFFF shadow",
				"text \"СЕРВЕР: HITECH\" at 341,228 color FFFFFFFF shadow");
		assertEquals(shown, run("frame"));
		// f1 hides the corner text and a second f1 brings it back; f3 hides it the same way.
		assertEquals(List.of("frame"), run("f1", "frame"));
		assertEquals(shown, run("f1", "frame"));
		assertEquals(List.of("frame"), run("f3", "frame"));
		// After closing f3, opening chat still hides the corner text and draws the tab row, its
		// first label at 6,215.
		List<String> open = run("f3", "open", "frame");
		assertTrue(open.stream().noneMatch(l -> l.contains("DELIRIUM")), open::toString);
		assertTrue(open.contains("text \"все\" at 6,215 color FFFFFFFF"), open::toString);
	}

	@Test
	void nameTagFromTheTabListName() throws Exception {
		client = Main.start(false, printed);
		assertEquals(List.of("name tag above Steve: [Admin] Steve", "name tag above Alex: Alex"),
				run("tab Steve [Admin] Steve", "nametag Steve", "nametag Alex"));
	}

	@Test
	void tabClickFiltersTheChatByChannel() throws Exception {
		client = Main.start(false, printed);
		run("chat \\uE000 Bob: hi", "chat \\uE001 Ann: yo", "chat \\uE002 Bob -> you: psst", "chat Restart soon", "open");
		// the row covers y 213..223; "все" x 2..27, "глобал чат" x 29..96, "локал чат" x 98..159
		assertEquals(List.of(SOUND, "click 40 215: taken by a listener"), run("click 40 215"));
		assertEquals(List.of("\\uE000 Bob: hi"), chat(run("frame")));
		run("click 100 220");
		assertEquals(List.of("\\uE001 Ann: yo"), chat(run("frame")));
		// A click above the row is not taken and plays no sound.
		assertEquals(List.of("click 100 100: on the screen"), run("click 100 100"));
		// x 5 lies in the first label, which brings back all four lines, including the one with no
		// leading marker.
		assertEquals(List.of(SOUND, "click 5 215: taken by a listener"), run("click 5 215"));
		assertEquals(List.of("\\uE000 Bob: hi", "\\uE001 Ann: yo", "\\uE002 Bob -> you: psst", "Restart soon"), chat(run("frame")));
	}

	@Test
	void chatKeptThroughATransferUntilTheLogin() throws Exception {
		client = Main.start(false, printed);
		// A clear between the transfer and the login leaves the line, the login keeps it as well,
		// and only the clear after the login empties the chat.
		run("chat hello", "transfer hub.example 25565", "clear");
		assertEquals(List.of("hello"), chat(run("frame")));
		run("login");
		assertEquals(List.of("hello"), chat(run("frame")));
		run("clear");
		assertEquals(List.of(), chat(run("frame")));
	}

	@Test
	void noTabRowWithChatPlus() throws Exception {
		client = Main.start(true, printed);
		List<String> frame = run("chat \\uE000 Bob: hi", "open", "frame");
		assertEquals(List.of("frame", "text \"\\uE000 Bob: hi\" at 4,200 color FFFFFFFF shadow"), frame);
		// With no tab row, the same point that was taken above only reaches the screen.
		assertEquals(List.of("click 40 215: on the screen"), run("click 40 215"));
	}
}

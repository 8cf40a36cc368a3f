/*
 * Checks /ignore on the console server: names match without regard to case and are kept in their
 * real case, self, unknown and repeated entries are refused, the list shows Ben before zed though
 * zed was added first, and it survives a restart on the same folder.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IgnoreTest {
	@Test
	void addRemoveListKeptAfterRestart(@TempDir Path dir) throws Exception {
		Console c = new Console(dir, null);
		// Ben joins and leaves so he is known while offline; Nobody never joined and is refused.
		c.run("join Ann", "join zed", "join Ben", "leave Ben");
		assertEquals(List.of("[Ann] Игрок zed успешно добавлен в игнорируемые"), c.run("Ann: /ignore add ZED"));
		assertEquals(List.of("[Ann] Вы уже игнорируете zed"), c.run("Ann: /ignore add zed"));
		assertEquals(List.of("[Ann] Нельзя игнорировать самого себя"), c.run("Ann: /ignore add Ann"));
		assertEquals(List.of("[Ann] Игрок Nobody не найден"), c.run("Ann: /ignore add Nobody"));
		assertEquals(List.of("[Ann] Вы не игнорируете Ben"), c.run("Ann: /ignore remove Ben"));
		c.run("Ann: /ignore add Ben");
		assertEquals(List.of("[Ann] Игнорируемые игроки: Ben, zed"), c.run("Ann: /ignore list"));

		c = new Console(dir, null);
		c.run("join Ann");
		assertEquals(List.of("[Ann] Игнорируемые игроки: Ben, zed"), c.run("Ann: /ignore list"));
		assertEquals(List.of("[Ann] Игрок zed успешно удалён из игнорируемых"), c.run("Ann: /ignore remove zed"));
		c.run("Ann: /ignore remove Ben");
		assertEquals(List.of("[Ann] Вы никого не игнорируете"), c.run("Ann: /ignore list"));
	}
}

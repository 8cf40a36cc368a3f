// Stand-in for Minecraft's Component: literal text with a style and siblings (stubs/, see README).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;

public interface Component {
	String text();
	Style getStyle();
	List<Component> getSiblings();

	default String getString() {
		StringBuilder b = new StringBuilder(text());
		getSiblings().forEach(c -> b.append(c.getString()));
		return b.toString();
	}

	default MutableComponent copy() {
		MutableComponent c = new MutableComponent(text()).setStyle(getStyle());
		getSiblings().forEach(c::append);
		return c;
	}

	static MutableComponent literal(String text) {
		return new MutableComponent(text);
	}

	static MutableComponent empty() {
		return literal("");
	}

	/** Component JSON as the game writes it: a string, an object or an array. */
	final class Serializer {
		public static MutableComponent fromJson(String json, RegistryAccess registries) {
			return fromJson(JsonParser.parseString(json), registries);
		}

		public static MutableComponent fromJson(JsonElement json, RegistryAccess registries) {
			if (json.isJsonPrimitive()) return literal(json.getAsString());
			if (json.isJsonArray()) {
				JsonArray array = json.getAsJsonArray();
				MutableComponent first = fromJson(array.get(0), registries);
				for (int i = 1; i < array.size(); i++) first.append(fromJson(array.get(i), registries));
				return first;
			}
			JsonObject o = json.getAsJsonObject();
			// Reads only literal text objects; translatable, keybind, score and other content
			// kinds that the game accepts throw here.
			if (!o.has("text")) throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
			// Reads only color, bold, font, clickEvent and hoverEvent; italic, underlined and the
			// other style keys that the game reads are dropped.
			Style s = Style.EMPTY;
			if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()).result()
					.orElseThrow(() -> new IllegalArgumentException("Invalid color " + o.get("color"))));
			if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
			if (o.has("font")) s = s.withFont(ResourceLocation.parse(o.get("font").getAsString()));
			if (o.has("clickEvent")) {
				JsonObject e = o.getAsJsonObject("clickEvent");
				s = s.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(e.get("action").getAsString().toUpperCase(Locale.ROOT)), e.get("value").getAsString()));
			}
			// Every hoverEvent becomes show_text from its contents, whatever its action says,
			// while the game also has item and entity hovers.
			if (o.has("hoverEvent"))
				s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJson(o.getAsJsonObject("hoverEvent").get("contents"), registries)));
			MutableComponent c = literal(o.get("text").getAsString()).setStyle(s);
			if (o.has("extra")) o.getAsJsonArray("extra").forEach(e -> c.append(fromJson(e, registries)));
			return c;
		}

		public static String toJson(Component c, RegistryAccess registries) {
			return serialize(c).toString();
		}

		static JsonElement serialize(Component c) {
			Style s = c.getStyle();
			if (s.isEmpty() && c.getSiblings().isEmpty()) return new JsonPrimitive(c.text());
			JsonObject o = new JsonObject();
			o.addProperty("text", c.text());
			if (s.color() != null) o.addProperty("color", s.color().serialize());
			if (s.bold() != null) o.addProperty("bold", s.bold());
			if (s.font() != null) o.addProperty("font", s.font().toString());
			if (s.clickEvent() != null) {
				JsonObject e = new JsonObject();
				e.addProperty("action", s.clickEvent().action().name().toLowerCase(Locale.ROOT));
				e.addProperty("value", s.clickEvent().value());
				o.add("clickEvent", e);
			}
			if (s.hoverEvent() != null) {
				JsonObject e = new JsonObject();
				e.addProperty("action", "show_text");
				e.add("contents", serialize(s.hoverEvent().value()));
				o.add("hoverEvent", e);
			}
			if (!c.getSiblings().isEmpty()) {
				JsonArray extra = new JsonArray();
				c.getSiblings().forEach(x -> extra.add(serialize(x)));
				o.add("extra", extra);
			}
			return o;
		}
	}
}

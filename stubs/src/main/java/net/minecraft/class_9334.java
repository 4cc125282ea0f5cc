// Stand-in for Minecraft's class_9334 (DataComponentTypes): custom name, item name and lore with codecs; the other types the item preview copies carry no data here.
package net.minecraft;

public final class class_9334 {
	public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name", class_8824.field_46597);
	public static final class_9331<class_2561> field_50239 = new class_9331<>("minecraft:item_name", class_8824.field_46597);
	public static final class_9331<class_9290> field_49632 = new class_9331<>("minecraft:lore", class_9290.CODEC);
	/**
	 * These types have neither an id nor a codec, unlike Minecraft's, where every component type
	 * is registered under an id and persistent ones carry a codec.
	 */
	public static final class_9331<Object> field_50073 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49633 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49643 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49630 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49641 = new class_9331<>(null, null);
	public static final class_9331<Object> field_50072 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49629 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49639 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49636 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49637 = new class_9331<>(null, null);
	public static final class_9331<Object> field_54199 = new class_9331<>(null, null);
	public static final class_9331<Object> field_56400 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49644 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49645 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49649 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49651 = new class_9331<>(null, null);
	public static final class_9331<Object> field_55879 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49652 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49607 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49615 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49616 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49617 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49620 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49619 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49621 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49623 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49618 = new class_9331<>(null, null);
	public static final class_9331<Object> field_49612 = new class_9331<>(null, null);
	public static final class_9331<Object> field_50238 = new class_9331<>(null, null);

	private class_9334() {
	}
}

// Stand-in for Minecraft's class_3417 (SoundEvents): the note block bell and pling and the experience orb pickup sounds.
package net.minecraft;

public final class class_3417 {
	public static final class_6880<class_3414> field_14793 = entry("block.note_block.bell");
	public static final class_3414 field_14627 = new class_3414(class_2960.method_60655("minecraft", "entity.experience_orb.pickup"));
	public static final class_6880<class_3414> field_14622 = entry("block.note_block.pling");

	private class_3417() {
	}

	private static class_6880<class_3414> entry(String path) {
		class_3414 sound = new class_3414(class_2960.method_60655("minecraft", path));
		return () -> sound;
	}
}

// Stand-in for Minecraft's class_746 (ClientPlayerEntity): the player's position, death, held items and played sounds; the host sets the state and hears the sounds.
package net.minecraft;

import java.util.Locale;
import java.util.function.Consumer;

public class class_746 {
	private volatile class_2338 blockPos = new class_2338(0, 64, 0);
	private volatile boolean dead;
	private volatile class_1799 mainHand = class_1799.field_8037;
	private volatile class_1799 offHand = class_1799.field_8037;
	private volatile Consumer<String> soundListener = sound -> { };

	public class_1799 method_6047() {
		return mainHand;
	}

	public class_1799 method_6079() {
		return offHand;
	}

	public boolean method_29504() {
		return dead;
	}

	public class_2338 method_24515() {
		return blockPos;
	}

	public void method_5783(class_3414 sound, float volume, float pitch) {
		// Passes the sound as a text line to the listener rather than playing it at the player's
		// position as Minecraft does.
		soundListener.accept(String.format(Locale.ROOT, "%s volume=%.2f pitch=%.2f", sound, volume, pitch));
	}

	public void setBlockPos(class_2338 pos) {
		blockPos = pos;
	}

	public void setDead(boolean isDead) {
		dead = isDead;
	}

	public void setMainHandStack(class_1799 stack) {
		mainHand = stack == null ? class_1799.field_8037 : stack;
	}

	public void setOffHandStack(class_1799 stack) {
		offHand = stack == null ? class_1799.field_8037 : stack;
	}

	public void setSoundListener(Consumer<String> listener) {
		soundListener = listener == null ? sound -> { } : listener;
	}
}

// Stand-in for Minecraft's class_2568 (HoverEvent): what a text shows on hover; here only showing an item stack.
package net.minecraft;

public interface class_2568 {
	final class class_10612 implements class_2568 {
		private final class_1799 stack;

		public class_10612(class_1799 stack) {
			this.stack = stack == null ? class_1799.field_8037 : stack;
		}

		public class_1799 stack() {
			return stack;
		}

		@Override
		public String toString() {
			return "ShowItem[" + stack + "]";
		}
	}
}

// Stand-in for Minecraft's class_11908 (KeyInput): a key event with GLFW key code, scancode and modifier bits (1 shift, 2 control, 4 alt).
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}

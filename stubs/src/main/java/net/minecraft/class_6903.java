// Stand-in for Minecraft's class_6903 (RegistryOps): wraps a DynamicOps together with the registries; the JSON codecs here accept it or JsonOps.
package net.minecraft;

import java.util.function.Function;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

public final class class_6903<T> implements DynamicOps<T> {
	private final DynamicOps<T> delegate;
	private final class_7225.class_7874 registries;

	private class_6903(DynamicOps<T> delegate, class_7225.class_7874 registries) {
		this.delegate = delegate;
		this.registries = registries;
	}

	public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, class_7225.class_7874 registries) {
		return new class_6903<>(delegate, registries);
	}

	static boolean isJson(DynamicOps<?> ops) {
		DynamicOps<?> current = ops;
		while (current instanceof class_6903<?> registryOps) {
			current = registryOps.delegate;
		}
		return current instanceof JsonOps;
	}

	static <A> Codec<A> jsonCodec(String name, Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
		return new Codec<>() {
			@Override
			@SuppressWarnings("unchecked")
			public <O> DataResult<O> encodeStart(DynamicOps<O> ops, A input) {
				// Only JSON ops, bare or wrapped in registry ops, are accepted, while Minecraft's
				// text and lore codecs also encode to and parse from other formats such as NBT.
				if (!isJson(ops)) {
					return DataResult.error(() -> name + ": unsupported ops " + ops);
				}
				try {
					return DataResult.success((O) encoder.apply(input));
				} catch (RuntimeException exception) {
					return DataResult.error(() -> name + ": " + exception.getMessage());
				}
			}

			@Override
			public <O> DataResult<A> parse(DynamicOps<O> ops, O input) {
				if (!isJson(ops)) {
					return DataResult.error(() -> name + ": unsupported ops " + ops);
				}
				if (!(input instanceof JsonElement json)) {
					return DataResult.error(() -> name + ": not a JSON element: " + input);
				}
				try {
					return DataResult.success(decoder.apply(json));
				} catch (RuntimeException exception) {
					return DataResult.error(() -> name + ": " + exception.getMessage());
				}
			}
		};
	}

	@Override
	public String toString() {
		return "RegistryOps[" + delegate + "]";
	}
}

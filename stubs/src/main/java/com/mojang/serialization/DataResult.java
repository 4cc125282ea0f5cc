// Stand-in for DataFixerUpper's DataResult: either a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

public final class DataResult<R> {
	private final R value;
	private final Supplier<String> error;

	private DataResult(R value, Supplier<String> error) {
		this.value = value;
		this.error = error;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	public static <R> DataResult<R> error(Supplier<String> message) {
		// A null message becomes a fixed "error" text here, whereas DataFixerUpper keeps the
		// supplier as given.
		return new DataResult<>(null, message == null ? () -> "error" : message);
	}

	public Optional<R> result() {
		return error == null ? Optional.ofNullable(value) : Optional.empty();
	}

	@Override
	public String toString() {
		return error == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + error.get() + "]";
	}
}

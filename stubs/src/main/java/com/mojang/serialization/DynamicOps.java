// Stand-in for DataFixerUpper's DynamicOps: the format a codec reads and writes (here only JSON, see JsonOps).
package com.mojang.serialization;

public interface DynamicOps<T> {
}

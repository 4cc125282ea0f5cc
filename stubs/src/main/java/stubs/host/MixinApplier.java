// Stand-in for the Mixin transformer: reads a mixin config and runs its @Inject handlers when the stand-in targets call MixinHooks.
package stubs.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.transformer.MixinHooks;

final class MixinApplier implements MixinHooks.Dispatcher {
	private record Injector(Class<?> mixin, Method handler, boolean cancellable) {
	}

	private final Map<String, List<Injector>> injectors = new HashMap<>();
	private final Map<Object, Map<Class<?>, Object>> instances = new WeakHashMap<>();

	void load(JsonObject config, ClassLoader loader) throws ReflectiveOperationException {
		String pkg = config.has("package") ? config.get("package").getAsString() + "." : "";
		// Reads only the "mixins" and "client" lists, always both, whereas real Mixin configs also
		// have a "server" list and apply client or server mixins by the running side.
		for (String side : new String[] {"mixins", "client"}) {
			JsonArray names = config.has(side) ? config.getAsJsonArray(side) : new JsonArray();
			for (JsonElement name : names) {
				add(Class.forName(pkg + name.getAsString(), true, loader));
			}
		}
	}

	private void add(Class<?> mixin) {
		Mixin annotation = mixin.getAnnotation(Mixin.class);
		if (annotation == null) {
			throw new IllegalStateException(mixin.getName() + " has no @Mixin");
		}
		for (Method handler : mixin.getDeclaredMethods()) {
			Inject inject = handler.getAnnotation(Inject.class);
			if (inject == null) {
				continue;
			}
			handler.setAccessible(true);
			for (Class<?> target : annotation.value()) {
				for (String method : inject.method()) {
					for (At at : inject.at()) {
						injectors.computeIfAbsent(key(at.value(), target, method), k -> new ArrayList<>())
							.add(new Injector(mixin, handler, inject.cancellable()));
					}
				}
			}
		}
	}

	private static String key(String at, Class<?> owner, String method) {
		return at + " " + owner.getName() + "." + method;
	}

	@Override
	public void dispatch(String at, Class<?> owner, Object target, String method, CallbackInfo info, Object[] args) {
		for (Injector injector : injectors.getOrDefault(key(at, owner, method), List.of())) {
			try {
				// Real Mixin merges the handler into the target class so it runs on the target
				// itself, but here each target gets its own mixin object per mixin class.
				// Non-static @Shadow fields are copied in before the call and back after, skipping
				// final target fields.
				Object mixin = instance(target, injector.mixin());
				copyShadows(target, mixin, true);
				Object[] callArgs;
				if (injector.handler().getParameterCount() == 1) {
					callArgs = new Object[] {info};
				} else {
					callArgs = new Object[args.length + 1];
					System.arraycopy(args, 0, callArgs, 0, args.length);
					callArgs[args.length] = info;
				}
				injector.handler().invoke(mixin, callArgs);
				copyShadows(target, mixin, false);
			} catch (ReflectiveOperationException exception) {
				throw new IllegalStateException("Mixin " + injector.mixin().getName() + " failed at " + at + " of " + method, exception);
			}
			if (info.isCancelled() && !injector.cancellable()) {
				throw new IllegalStateException(injector.mixin().getName() + " cancelled " + method + " without cancellable = true");
			}
			if (info.isCancelled()) {
				return;
			}
		}
	}

	private synchronized Object instance(Object target, Class<?> mixin) throws ReflectiveOperationException {
		Map<Class<?>, Object> byMixin = instances.computeIfAbsent(target, t -> new HashMap<>());
		Object instance = byMixin.get(mixin);
		if (instance == null) {
			var constructor = mixin.getDeclaredConstructor();
			constructor.setAccessible(true);
			instance = constructor.newInstance();
			byMixin.put(mixin, instance);
		}
		return instance;
	}

	private static void copyShadows(Object target, Object mixin, boolean intoMixin) throws ReflectiveOperationException {
		for (Field shadow : mixin.getClass().getDeclaredFields()) {
			if (!shadow.isAnnotationPresent(Shadow.class) || Modifier.isStatic(shadow.getModifiers())) {
				continue;
			}
			Field field = targetField(target.getClass(), shadow.getName());
			shadow.setAccessible(true);
			field.setAccessible(true);
			if (intoMixin) {
				shadow.set(mixin, field.get(target));
			} else if (!Modifier.isFinal(field.getModifiers())) {
				field.set(target, shadow.get(mixin));
			}
		}
	}

	private static Field targetField(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			try {
				return current.getDeclaredField(name);
			} catch (NoSuchFieldException ignored) {
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}
}

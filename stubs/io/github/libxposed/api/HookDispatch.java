// Stand-in for the libxposed framework's hook engine (the framework is not on these machines).
// XposedFramework inlines the advice below into each hooked method with a Java agent; the
// advice hands every call to dispatch(), which runs the registered hookers.
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

public final class HookDispatch {
    static final Map<String, List<XposedInterface.Hooker>> HOOKS = new ConcurrentHashMap<>();
    static final Map<String, Executable> MEMBERS = new ConcurrentHashMap<>();
    private static final ThreadLocal<String> BYPASS = new ThreadLocal<>();

    private HookDispatch() {}

    /** A call in progress; a Skip frame makes the advice leave out the original body. */
    public static class Frame {
        final XposedInterface.HookCallback callback;
        final List<XposedInterface.Hooker> hookers;

        Frame(XposedInterface.HookCallback callback, List<XposedInterface.Hooker> hookers) {
            this.callback = callback;
            this.hookers = hookers;
        }

        public Object[] args() {
            return callback.getArgs();
        }

        public Object result() {
            return callback.getResult();
        }

        public Throwable thrown() {
            return callback.getThrowable();
        }
    }

    public static final class Skip extends Frame {
        Skip(XposedInterface.HookCallback callback, List<XposedInterface.Hooker> hookers) {
            super(callback, hookers);
        }
    }

    static void bypassOnce(String key) {
        BYPASS.set(key);
    }

    public static Frame enter(String key, Object self, Object[] args) {
        if (key.equals(BYPASS.get())) {
            BYPASS.remove();
            return null;
        }
        List<XposedInterface.Hooker> hookers = HOOKS.get(key);
        if (hookers == null || hookers.isEmpty()) return null;
        XposedInterface.HookCallback callback = new XposedInterface.HookCallback(MEMBERS.get(key), self, args);
        for (XposedInterface.Hooker hooker : hookers) {
            try {
                hooker.before(callback);
            } catch (Throwable error) {
                callback.throwAndSkip(error);
            }
            if (callback.isSkipped()) return new Skip(callback, hookers);
        }
        return new Frame(callback, hookers);
    }

    public static Frame exit(Object state, Object self, Object result, Throwable thrown) {
        Frame frame = (Frame) state;
        XposedInterface.HookCallback callback = frame.callback;
        if (!(frame instanceof Skip)) {
            callback.setResult(result);
            callback.setThrowable(thrown);
        }
        for (XposedInterface.Hooker hooker : frame.hookers) {
            try {
                hooker.after(callback);
            } catch (Throwable error) {
                callback.setThrowable(error);
            }
        }
        return frame;
    }

    /** Runs the after hooks of a constructor with the new object as thisObject. */
    public static void exitConstructor(Object state, Object self) {
        Frame frame = (Frame) state;
        XposedInterface.HookCallback callback =
                new XposedInterface.HookCallback(frame.callback.getExecutable(), self, frame.args());
        Frame done = exit(new Frame(callback, frame.hookers), self, null, null);
        if (done.thrown() != null) throw new IllegalStateException(done.thrown());
    }

    static List<XposedInterface.Hooker> register(String key, Executable executable) {
        MEMBERS.put(key, executable);
        return HOOKS.computeIfAbsent(key, ignored -> new CopyOnWriteArrayList<>());
    }

    /** Entry of every hooked method; ValueExit or VoidExit ends it. */
    public static final class MethodEnter {
        @Advice.OnMethodEnter(skipOn = Skip.class)
        static Object enter(
                @Advice.Origin("#t #m #d") String key,
                @Advice.This(optional = true) Object self,
                @Advice.AllArguments(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object[] args) {
            Frame frame = HookDispatch.enter(key, self, args);
            if (frame != null) args = frame.args();
            return frame;
        }
    }

    public static final class ValueExit {
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        static void exit(
                @Advice.Enter Object frame,
                @Advice.This(optional = true) Object self,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object returned,
                @Advice.Thrown(readOnly = false) Throwable thrown) {
            if (frame == null) return;
            Frame done = HookDispatch.exit(frame, self, returned, thrown);
            thrown = done.thrown();
            if (thrown == null) returned = done.result();
        }
    }

    public static final class VoidExit {
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        static void exit(
                @Advice.Enter Object frame,
                @Advice.This(optional = true) Object self,
                @Advice.Thrown(readOnly = false) Throwable thrown) {
            if (frame == null) return;
            thrown = HookDispatch.exit(frame, self, null, thrown).thrown();
        }
    }

    /** Constructors: arguments may change before the body, the after hooks see the new object. */
    public static final class ConstructorAdvice {
        @Advice.OnMethodEnter
        static Object enter(
                @Advice.Origin("#t #m #d") String key,
                @Advice.AllArguments(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object[] args) {
            Frame frame = HookDispatch.enter(key, null, args);
            if (frame != null) args = frame.args();
            return frame;
        }

        @Advice.OnMethodExit
        static void exit(@Advice.Enter Object frame, @Advice.This Object self) {
            if (frame != null) HookDispatch.exitConstructor(frame, self);
        }
    }
}

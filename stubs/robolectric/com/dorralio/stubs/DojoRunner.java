package com.dorralio.stubs;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * The host's runner: Robolectric's, with System.exit in the app's classes turned into an exception,
 * so that the end of the app's process ends the test or the start and not the JVM.
 */
public class DojoRunner extends RobolectricTestRunner {
  public DojoRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected Collection<Interceptor> findInterceptors() {
    List<Interceptor> interceptors = new ArrayList<Interceptor>(super.findInterceptors());
    interceptors.add(new ExitInterceptor());
    return interceptors;
  }

  public static class ExitInterceptor extends Interceptor {
    public ExitInterceptor() {
      super(new MethodRef("java.lang.System", "exit"));
    }

    @Override
    public Function<Object, Object> handle(MethodSignature methodSignature) {
      return (theClass, value, params) -> {
        exit((Integer) params[0]);
        return null;
      };
    }

    @Override
    public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
      return MethodHandles.lookup().findStatic(DojoRunner.class, "exit", type);
    }
  }

  public static void exit(int status) {
    // SecurityException is what a security manager's refusal of System.exit raises, so callers
    // that catch it see the same type as under one.
    throw new SecurityException("System.exit(" + status + ")");
  }
}

// Stand-in for the Free Pascal JVM runtime's FpcBaseProcVarType: the base of procedure variables
// (events, callbacks). It binds a method by name through reflection on the target's class or its
// superclasses (static methods where the target is a Class) and calls it.
package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public abstract class FpcBaseProcVarType {
    public TMethod method;

    public FpcBaseProcVarType() {
        method = new TMethod();
    }

    public FpcBaseProcVarType(TMethod method) {
        this.method = new TMethod(method.code, method.data);
    }

    public FpcBaseProcVarType(Object target, String methodName, Class[] paramTypes) {
        this();
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null && method.code == null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && matches(m, paramTypes, target instanceof Class)) {
                    m.setAccessible(true);
                    method.code = m;
                    method.data = target;
                    break;
                }
            }
        }
        if (method.code == null)
            throw new IllegalArgumentException("Method not found: " + methodName);
    }

    private static boolean matches(Method m, Class[] paramTypes, boolean onClass) {
        Class<?>[] p = m.getParameterTypes();
        if (onClass && !Modifier.isStatic(m.getModifiers()))
            return false;
        if (p.length != paramTypes.length)
            return false;
        for (int i = 0; i < p.length; i++)
            if (!p[i].isAssignableFrom(paramTypes[i]) && !paramTypes[i].isAssignableFrom(p[i]))
                return false;
        return true;
    }

    public FpcBaseProcVarType fpcDeepCopy(FpcBaseProcVarType dest) {
        dest.method = new TMethod(method.code, method.data);
        return dest;
    }

    protected Object invokeObjectFunc(Object[] args) {
        Method m = (Method) method.code;
        Object target = method.data;
        if (Modifier.isStatic(m.getModifiers())) {
            if (target instanceof Class && m.getParameterCount() == args.length + 1) {
                Object[] a = new Object[args.length + 1];
                a[0] = target;
                System.arraycopy(args, 0, a, 1, args.length);
                args = a;
            }
            target = null;
        }
        try {
            return m.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw FpcBaseProcVarType.<RuntimeException>sneaky(e.getCause());
        }
    }

    protected boolean invokeBooleanFunc(Object[] args) {
        return (Boolean) invokeObjectFunc(args);
    }

    protected void invokeProc(Object[] args) {
        invokeObjectFunc(args);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}

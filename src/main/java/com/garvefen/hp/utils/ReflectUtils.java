/*
 * Reflection helpers that test how objects' classes relate, dump instance fields as text, and
 * reach non-public constructors, no-argument methods and fields. Field and method lookups start at
 * the object's runtime class and climb the superclass chain, so a member declared nearest the
 * runtime class wins over one with the same name higher up. Each accessor calls setAccessible
 * before use so that private members can be read or invoked, and lookup failures surface as the
 * usual reflection exceptions.
 */
package com.garvefen.hp.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 反射工具
 */
public class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * obj 非 null 且是 clazz 的实例（含子类）
     */
    public static boolean instanceOf(Object obj, Class<?> clazz) {
        // isInstance already gives false for a null obj; the extra check makes a null clazz also
        // yield false instead of throwing.
        return obj != null && clazz != null && clazz.isInstance(obj);
    }

    /**
     * obj 的类是内部类（非静态成员类、局部类或匿名类），会隐式持有外部类实例
     */
    public static boolean isInnerClass(Object obj) {
        if (obj == null) {
            return false;
        }
        Class<?> clazz = obj.getClass();
        // A static member class returns false here, and a top-level class fails all three tests.
        return clazz.isAnonymousClass() || clazz.isLocalClass()
                || (clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers()));
    }

    /**
     * 两个对象同类，或都是内部类且外部类相同
     */
    public static boolean isSameClassOrInnerClassFromSameParent(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        Class<?> ca = a.getClass();
        Class<?> cb = b.getClass();
        if (ca == cb) {
            return true;
        }
        Class<?> pa = ca.getEnclosingClass();
        Class<?> pb = cb.getEnclosingClass();
        // Two anonymous Runnables created inside the same Activity have different classes but the
        // same enclosing class, so they match. Top-level classes have no enclosing class and match
        // only when they are the same class.
        return pa != null && pa == pb && isInnerClass(a) && isInnerClass(b);
    }

    /**
     * 以 "类名{字段=值, ...}" 列出对象自身及父类声明的全部非静态字段
     */
    public static String fieldToString(Object obj) {
        if (obj == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append('{');
        boolean first = true;
        // Subclass fields are listed before superclass fields, and Object is skipped. A field
        // hidden by a same-named subclass field appears twice, e.g. "Child{id=2, id=1}".
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(obj);
                } catch (IllegalAccessException e) {
                    // Marks a value that could not be read, so the rest of the listing still comes
                    // out.
                    value = "?";
                }
                if (!first) {
                    sb.append(", ");
                }
                sb.append(field.getName()).append('=').append(value);
                first = false;
            }
        }
        return sb.append('}').toString();
    }

    /**
     * 用无参构造器创建实例（可以是非 public 的构造器）
     */
    public static <T> T newInstance(Class<T> clazz) throws Exception {
        // getDeclaredConstructor() finds only a zero-argument constructor and throws
        // NoSuchMethodException otherwise. A non-static inner class has no such constructor,
        // because its constructor takes the outer instance.
        java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * 调用 obj 上的无参方法（含隐藏或非 public 方法，沿父类查找）
     */
    public static Object invokeMethod(Object obj, String methodName) throws Exception {
        // Throws NullPointerException when obj is null, since the lookup starts from
        // obj.getClass().
        Method method = findMethod(obj.getClass(), methodName);
        method.setAccessible(true);
        return method.invoke(obj);
    }

    /**
     * 读取 obj 的字段值（含非 public 字段，沿父类查找）
     */
    public static Object getField(Object obj, String fieldName) throws Exception {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // 继续在父类中查找
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    private static Method findMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                // Only zero-parameter methods are found. The class closest to the runtime type
                // wins, so an override is called rather than the superclass version. Interfaces
                // are not searched.
                return c.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException e) {
                // 继续在父类中查找
            }
        }
        throw new NoSuchMethodException(methodName);
    }
}

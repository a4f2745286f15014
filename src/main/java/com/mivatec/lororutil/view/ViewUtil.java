/*
 * Binds an object's annotated fields and methods to views under a root view. find(Object) picks
 * the root from an Activity, Dialog or View. find(Object, View) walks the object's class and its
 * app superclasses, sets @Find fields to the views it finds, and passes each declared method to
 * bindMethod. Fields without an explicit id are resolved by name through idOf, which reads the
 * three static settings, so those must be set before find runs. Listeners installed by bindMethod
 * later call the annotated method through invoke, which fills its parameters by type.
 */
package com.mivatec.lororutil.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 控件注入：find(...)按id给@Find字段赋值，并给@Click/@LongClick/@ItemClick/@ItemLongClick方法绑定事件。
 * <p>
 * @Find没有给出id时按字段名到全局id类（setGlobalIdClass，通常是R.id.class）中找同名的id：
 * 开启驼峰适配（setSuiteHump(true)）后，驼峰字段名还会转成下划线名再找，如 ecgTvFilterState → ecg_tv_filter_state、
 * ecgTime1sm → ecg_time1sm；setHumpPriority(>0)时先找下划线名，否则先找原名。找不到id或控件时字段保持不变。
 */
public class ViewUtil {

    private static Class<?> globalIdClass;

    private static boolean suiteHump;

    /**
     * Any value above 0 makes the underscore form be tried first; 0 or a negative value keeps the
     * plain field name first.
     */
    private static int humpPriority;

    public static void setGlobalIdClass(Class<?> idClass) {
        globalIdClass = idClass;
    }

    public static void setSuiteHump(boolean suite) {
        suiteHump = suite;
    }

    public static void setHumpPriority(int priority) {
        humpPriority = priority;
    }

    /**
     * 在Activity或Dialog的窗口中（或object本身是View时在其中）查找
     */
    public static void find(Object object) {
        View root;
        if (object instanceof Activity) {
            root = ((Activity) object).getWindow().getDecorView();
        } else if (object instanceof Dialog) {
            root = ((Dialog) object).getWindow().getDecorView();
        } else if (object instanceof View) {
            root = (View) object;
        } else {
            throw new IllegalArgumentException("no view to find in for " + object);
        }
        find(object, root);
    }

    /**
     * 在view中查找object的注解字段和方法
     */
    public static void find(Object object, View view) {
        // Walks up from the runtime class, so fields and handlers declared in app base classes are
        // bound too. It stops at the first android., java. or javax. class and everything above
        // it.
        for (Class<?> c = object.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Find find = field.getAnnotation(Find.class);
                if (find == null) {
                    continue;
                }
                // A @Find value of -1 means no id was given, so the field name is looked up
                // instead. A result of 0 from idOf means not found, and the field is skipped.
                int id = find.value() != -1 ? find.value() : idOf(field.getName());
                if (id == 0) {
                    continue;
                }
                View found = view.findViewById(id);
                // A missing view leaves the field as it was rather than setting it to null.
                if (found != null) {
                    field.setAccessible(true);
                    try {
                        field.set(object, found);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                bindMethod(object, view, method);
            }
        }
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
    }

    /**
     * 按字段名在全局id类中找id，找不到为0
     */
    private static int idOf(String fieldName) {
        if (globalIdClass == null) {
            return 0;
        }
        // Without hump matching, only the exact field name is tried.
        if (!suiteHump) {
            return idField(fieldName);
        }
        String underline = humpToUnderline(fieldName);
        // For example, field tvName with priority 0 tries tvName and then tv_name in the id class;
        // priority 1 reverses the order. A name with no capitals maps to itself, so both tries
        // look up the same field.
        String first = humpPriority > 0 ? underline : fieldName;
        String second = humpPriority > 0 ? fieldName : underline;
        int id = idField(first);
        return id != 0 ? id : idField(second);
    }

    private static int idField(String name) {
        try {
            // getField sees only public fields, and getInt(null) reads a static int. A missing or
            // inaccessible field gives 0.
            return globalIdClass.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }

    /**
     * 驼峰转下划线：每个大写字母变成"_"加小写字母
     */
    static String humpToUnderline(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A leading capital adds no underscore, and consecutive capitals each get one: URLText
            // becomes u_r_l_text.
            if (Character.isUpperCase(c)) {
                if (sb.length() > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void bindMethod(final Object object, View root, final Method method) {
        Click click = method.getAnnotation(Click.class);
        if (click != null) {
            // Each bound view gets its own listener with its own last time, so the interval is
            // kept per view, not per method.
            final long space = click.clickSpace();
            for (int id : click.id()) {
                View v = root.findViewById(id);
                if (v != null) {
                    method.setAccessible(true);
                    v.setOnClickListener(new View.OnClickListener() {
                        private long last;

                        @Override
                        public void onClick(View clicked) {
                            long now = SystemClock.elapsedRealtime();
                            // Drops a click that comes less than space ms after the last accepted
                            // one. With space 500 and a click accepted at 1000 ms, a click at 1300
                            // is ignored and one at 1600 passes. last is 0 before the first click,
                            // so that click always passes.
                            if (space > 0 && last != 0 && now - last < space) {
                                return;
                            }
                            last = now;
                            // A plain click has no position, so -1 is passed.
                            invoke(object, method, clicked, -1);
                        }
                    });
                }
            }
        }
        LongClick longClick = method.getAnnotation(LongClick.class);
        if (longClick != null) {
            for (int id : longClick.id()) {
                View v = root.findViewById(id);
                if (v != null) {
                    method.setAccessible(true);
                    v.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View clicked) {
                            Object r = invoke(object, method, clicked, -1);
                            // The handler's Boolean result decides whether the long click is
                            // consumed. A void or non-Boolean handler counts as consumed (true).
                            return !(r instanceof Boolean) || (Boolean) r;
                        }
                    });
                }
            }
        }
        ItemClick itemClick = method.getAnnotation(ItemClick.class);
        if (itemClick != null) {
            // @ItemClick takes a single id, so one listener with one last-time slot serves that
            // view.
            View v = root.findViewById(itemClick.id());
            final long space = itemClick.clickSpace();
            final long[] last = new long[1];
            OnItemClickListener listener = new OnItemClickListener() {
                @Override
                public void onItemClick(View clicked, int position) {
                    long now = SystemClock.elapsedRealtime();
                    if (space > 0 && last[0] != 0 && now - last[0] < space) {
                        return;
                    }
                    last[0] = now;
                    invoke(object, method, clicked, position);
                }
            };
            method.setAccessible(true);
            // ItemClickAble is checked before AdapterView. A view that is neither, or that is
            // missing, gets no listener.
            if (v instanceof ItemClickAble) {
                ((ItemClickAble) v).setOnItemClickListener(listener);
            } else if (v instanceof AdapterView) {
                ((AdapterView<?>) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View clicked, int position, long id) {
                        listener.onItemClick(clicked, position);
                    }
                });
            }
        }
        ItemLongClick itemLongClick = method.getAnnotation(ItemLongClick.class);
        if (itemLongClick != null) {
            View v = root.findViewById(itemLongClick.id());
            method.setAccessible(true);
            // On an ItemLongClickAble view the listener has no return value, so the handler's
            // result is dropped. On an AdapterView the result decides consumption, as it does for
            // LongClick.
            if (v instanceof ItemLongClickAble) {
                ((ItemLongClickAble) v).setOnItemLongClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View clicked, int position) {
                        invoke(object, method, clicked, position);
                    }
                });
            } else if (v instanceof AdapterView) {
                ((AdapterView<?>) v).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View clicked, int position, long id) {
                        Object r = invoke(object, method, clicked, position);
                        return !(r instanceof Boolean) || (Boolean) r;
                    }
                });
            }
        }
    }

    /**
     * 按参数类型传入：View参数传被点击的控件，int参数传位置
     */
    private static Object invoke(Object object, Method method, View view, int position) {
        // Parameters are filled by type: (View v, int pos) gets the clicked view and the position.
        // Any other parameter gets null, which Method.invoke rejects with IllegalArgumentException
        // when the parameter is primitive.
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (View.class.isAssignableFrom(types[i])) {
                args[i] = view;
            } else if (types[i] == int.class || types[i] == Integer.class) {
                args[i] = position;
            }
        }
        try {
            return method.invoke(object, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}

/*
 * Turns interface method calls into HTTP requests through a JDK dynamic proxy. Each call runs
 * create's handler, then buildRequest, which reads the method's annotations and arguments into an
 * ApiRequest, then a new ApiTask carrying this instance's listener and the shared JsonParser, then
 * the first registered ReturnAdapter that claims the return type, or a direct synchronous execute.
 * The parser and adapter list are static, so every ApiClient shares them and they should be set
 * before proxies are called; baseUrl and the listener are read on each call, so changing them
 * affects later calls on existing proxies.
 */
package com.mivatec.lororutil.http.api;

import com.mivatec.lororutil.annotation.AsJson;
import com.mivatec.lororutil.annotation.GET;
import com.mivatec.lororutil.annotation.Header;
import com.mivatec.lororutil.annotation.KeepStream;
import com.mivatec.lororutil.annotation.POST;
import com.mivatec.lororutil.annotation.Param;
import com.mivatec.lororutil.annotation.ParamObject;
import com.mivatec.lororutil.annotation.Query;
import com.mivatec.lororutil.annotation.Url;
import com.mivatec.lororutil.annotation.UrlEnCode;
import com.mivatec.lororutil.http.FileBody;
import com.mivatec.lororutil.http.RequestParams;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 注解式接口客户端：create(Class)返回接口的动态代理，每次调用按方法注解生成ApiRequest，
 * 交给第一个接受该返回类型的ReturnAdapter（没有时同步执行并返回结果）。
 * <ul>
 * <li>@GET/@POST：请求方式和路径，地址 = baseUrl + 路径</li>
 * <li>@Param：表单参数；@ParamObject：Map的每一项或对象的每个字段作为参数；
 * 未注解的RequestParams参数：直接作为请求参数</li>
 * <li>@Query：查询串参数；@Header：请求头；@Url：完整地址</li>
 * <li>@UrlEnCode：urlencoded表单；@AsJson：JSON请求体；@KeepStream：保留响应流</li>
 * </ul>
 * 值为null的参数不发送。
 */
public class ApiClient {

    /**
     * CopyOnWriteArrayList lets adapters be added while other threads iterate in invoke; the order
     * of addition decides which adapter wins when several accept a type.
     */
    private static final List<ReturnAdapter> RETURN_ADAPTERS = new CopyOnWriteArrayList<>();

    /**
     * volatile so a parser set on one thread is seen by calls on others; it stays null until
     * setJsonParser runs.
     */
    private static volatile JsonParser jsonParser;

    public static void setJsonParser(JsonParser parser) {
        jsonParser = parser;
    }

    public static void addReturnAdapter(ReturnAdapter returnAdapter) {
        RETURN_ADAPTERS.add(returnAdapter);
    }

    private OnRequestListener onRequestListener;

    private String baseUrl = "";

    public ApiClient setOnRequestListener(OnRequestListener onRequestListener) {
        this.onRequestListener = onRequestListener;
        return this;
    }

    public ApiClient setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * 本库没有模拟数据来源，请求总是真实发送（ApiResult.isMock()为false）
     */
    public void setMockEnable(boolean mockEnable) {
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Calls such as toString, equals or hashCode on the proxy run on the handler
                // object and never build a request.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                // A fresh ApiRequest and ApiTask are built for every call, so per-call state such
                // as useTimes and intercept starts clean each time.
                ApiTask apiTask = new ApiTask(buildRequest(method, args), new TypeInfo(method.getGenericReturnType()),
                        onRequestListener, jsonParser);
                for (ReturnAdapter adapter : RETURN_ADAPTERS) {
                    // 适配器在filterType中记下类型供returnAdapter使用，两步须连在一起
                    synchronized (adapter) {
                        // The first adapter whose filterType returns true handles the call; later
                        // adapters are not asked.
                        if (adapter.filterType(method.getGenericReturnType(), method.getReturnType())) {
                            return adapter.returnAdapter(apiTask);
                        }
                    }
                }
                // With no adapter matched, the call blocks on the network and returns the parsed
                // body, returns null when intercepted, or throws ResultException.
                return apiTask.execute();
            }
        });
    }

    private ApiRequest buildRequest(Method method, Object[] args) throws IllegalAccessException {
        GET get = method.getAnnotation(GET.class);
        POST post = method.getAnnotation(POST.class);
        int type;
        String path;
        if (get != null) {
            type = ApiRequest.TYPE_GET;
            path = get.value();
        } else if (post != null) {
            type = ApiRequest.TYPE_POST;
            path = post.value();
        } else {
            throw new IllegalArgumentException(method + " has neither @GET nor @POST");
        }

        RequestParams params = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        if (args != null) {
            // 未注解的RequestParams参数作为请求参数对象，注解参数再加到它上面
            for (int i = 0; i < args.length; i++) {
                // With several unannotated RequestParams arguments the last one is used; that
                // object is then mutated by the annotated arguments below, so the caller's
                // instance gains those params and headers.
                if (annotations[i].length == 0 && args[i] instanceof RequestParams) {
                    params = (RequestParams) args[i];
                }
            }
        }
        if (params == null) {
            params = new RequestParams();
        }

        // The path string goes into the constructor's method slot; ApiRequest.getMethod returns
        // it.
        ApiRequest request = new ApiRequest(baseUrl, path, type, params);
        request.setKeepStream(method.isAnnotationPresent(KeepStream.class));
        request.setUrlEnCode(method.isAnnotationPresent(UrlEnCode.class));

        // One scratch map is reused for each @ParamObject argument and cleared before each, so
        // keys from an earlier object are not added again.
        Map<String, Object> objectParams = new LinkedHashMap<>();
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Param) {
                        addParam(params, ((Param) annotation).value(), arg);
                    } else if (annotation instanceof ParamObject) {
                        objectParams.clear();
                        toParams(arg, objectParams);
                        for (Map.Entry<String, Object> entry : objectParams.entrySet()) {
                            addParam(params, entry.getKey(), entry.getValue());
                        }
                    } else if (annotation instanceof Query) {
                        // A null @Query value is skipped, so an earlier query of the same name
                        // keeps its value.
                        if (arg != null) {
                            request.getQueries().put(((Query) annotation).value(), String.valueOf(arg));
                        }
                    } else if (annotation instanceof Header) {
                        // A null header value removes any header of that name, including one
                        // already present on a passed-in RequestParams.
                        params.addHeader(((Header) annotation).value(), arg == null ? null : String.valueOf(arg));
                    } else if (annotation instanceof Url) {
                        // A null @Url leaves url null, so getUrl falls back to baseUrl + path.
                        request.setUrl(arg == null ? null : String.valueOf(arg));
                    }
                }
            }
        }

        // The JSON body is built from the form map only when @AsJson is present and no JSON was
        // supplied; the form params also stay in the map. Values were stringified by addParam, so
        // @Param("n") with 5 yields {"n":"5"} as the parser renders a map of strings.
        if (method.isAnnotationPresent(AsJson.class) && params.getJson() == null) {
            params.setJson(jsonParser.objectToJson(params.getParams()));
        }
        return request;
    }

    /**
     * Non-file values become strings via String.valueOf, e.g. Integer 5 gives "5" and true gives
     * "true"; null removes the key.
     */
    private static void addParam(RequestParams params, String key, Object value) {
        if (value instanceof FileBody) {
            params.addParams(key, (FileBody) value);
        } else {
            params.addParams(key, value == null ? null : String.valueOf(value));
        }
    }

    /**
     * Map的每一项，或对象自身声明的非静态、非transient字段
     */
    private static void toParams(Object object, Map<String, Object> out) throws IllegalAccessException {
        // A null @ParamObject adds nothing.
        if (object == null) {
            return;
        }
        // Map keys are stringified; a null key becomes "null".
        if (object instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                out.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return;
        }
        // Walks from the runtime class up to, but excluding, Object, so inherited fields are
        // included too.
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static, transient and compiler-generated fields, such as an inner class's outer
                // reference, are skipped.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                // Subclass fields are visited first, so a subclass field hides a superclass field
                // of the same name. Null field values are kept and later remove that param.
                if (!out.containsKey(field.getName())) {
                    out.put(field.getName(), field.get(object));
                }
            }
        }
    }
}

/*
 * Lets page scripts call registered Java objects through the prompt() dialog channel.
 * addJavascriptInterface stores objects by name, and injectInterfaces builds one script that
 * defines a window stub for each name. Each stub function calls prompt with "appclient:" followed
 * by JSON holding the object name, method name and arguments. onJsPrompt parses that payload for
 * views that implement JsInjectableView, finds a matching annotated public method by reflection
 * and answers the prompt with its result as text. Objects registered after injection can be called
 * at once, but their page stubs only appear after injectInterfaces runs again, for example on an
 * "app_init:" console message.
 */
package com.baidu.khala.webview;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes Java objects to page scripts through prompt() calls.
 */
public final class JsInterfaceInjector {

    /**
     * Keyed by script-side name; registering a second object under the same name replaces the
     * first. Both stub generation and call dispatch read this map.
     */
    private HashMap<String, Object> javaObjects = new HashMap<String, Object>();

    private JsSecurityWebView webView;

    /**
     * @param webView JsSecurityWebView
     */
    public JsInterfaceInjector(final JsSecurityWebView webView) {
        this.webView = webView;
    }

    /**
     * appendJsInterface
     * 
     * @param sb StringBuilder
     * @param object Object
     * @param interfaceName String
     */
    @SuppressLint("NewApi")
    private void appendJsInterface(final StringBuilder sb, final Object object,
            final String interfaceName) {
        if (sb == null || object == null || TextUtils.isEmpty(interfaceName)) {
            return;
        }

        Class<?> c = object.getClass();
        // The typeof guard leaves an existing window property untouched, so injecting again never
        // replaces a stub or page value of the same name.
        sb.append("if(typeof(window." + interfaceName + ")=='undefined'){");
        sb.append("window.");
        sb.append(interfaceName);
        sb.append("={");
        Method[] methods = c.getMethods();
        // getMethods lists each overload separately, so names are tracked to emit one script
        // function per name; the Java overload is picked later from argument types.
        Set<String> found = new HashSet<String>();
        for (Method method : methods) {
            // Only annotated methods get stubs, matching the annotation check made before any
            // call.
            JavascriptInterface annotation =
                    method.getAnnotation(JavascriptInterface.class);
            if (annotation != null) {
                String methodName = method.getName();
                if (!found.contains(methodName)) {
                    found.add(methodName);
                    sb.append(methodName);
                    sb.append(":function(){");
                    Class<?> type = method.getReturnType();
                    // Only non-void methods return prompt's value, which is always a string or
                    // null on the page side.
                    if (type != Void.TYPE) {
                        sb.append("return ");
                    }
                    sb.append("prompt('");
                    sb.append("appclient:");
                    sb.append("'+");
                    sb.append("JSON.stringify({");
                    sb.append("obj");
                    sb.append(":'");
                    sb.append(interfaceName);
                    sb.append("',");
                    sb.append("func");
                    sb.append(":'");
                    sb.append(methodName);
                    sb.append("',");
                    sb.append("args");
                    // Copying arguments into a real array lets JSON.stringify send them as a list.
                    // For name "app" and method "ping" this yields ping:function(){return
                    // prompt('appclient:'+JSON.stringify({obj:'app',func:'ping',args:[...]}));}.
                    sb.append(":Array.prototype.slice.call(arguments)");
                    sb.append("})");
                    sb.append(");");
                    sb.append("},");
                }
            }
        }

        // Removes the comma after the last function; with no annotated methods the last character
        // is '{' and the result is an empty object.
        int length = sb.length();
        if (sb.charAt(length - 1) == ',') {
            sb.deleteCharAt(length - 1);
        }
        sb.append("};");
        sb.append("}");
    }

    private void executeJs(final String js) {
        // A javascript: URL runs the script in the currently loaded page.
        webView.loadUrl("javascript:" + js);
    }

    private void respond(JsPromptResult result, boolean shouldCallback,
            int callbackId, String type, String value) {
        // confirm makes the page's prompt() return value, while cancel makes it return null.
        if (shouldCallback) {
            result.confirm(value);
        } else {
            result.cancel();
        }
    }

    private void respondWithValue(JsPromptResult result,
            boolean shouldCallback, String value) {
        respond(result, shouldCallback, -1, null, value);
    }

    private void dispatchCall(String object, String methodName, Object[] args,
            int len) {
        // no-op hook
    }

    /**
     * Maps JSON values to lookup types: Integer to int, Boolean to boolean, anything else to
     * String. For example, arguments [3, true, "x"] give the signature (int, boolean, String).
     */
    private Class<?> getParamType(Object object) {
        Class<?> type;
        Class<?> objectClass = object.getClass();
        if (objectClass == Integer.class) {
            type = Integer.TYPE;
        } else if (objectClass == Boolean.class) {
            type = Boolean.TYPE;
        } else {
            type = String.class;
        }
        return type;
    }

    @SuppressLint("NewApi")
    private boolean invokeMethod(JsPromptResult result,
            boolean shouldCallback, String interfaceName, String methodName,
            Object[] methodArgs) {

        Object targetObj = javaObjects.get(interfaceName);
        // An unregistered name answers null rather than leaving the prompt open.
        if (targetObj == null) {
            respondWithValue(result, shouldCallback, null);
            return true;
        }

        // A payload with neither func nor args is a presence check and answers "true".
        if (methodArgs == null && methodName == null) {
            respondWithValue(result, shouldCallback, Boolean.TRUE.toString());
            return true;
        }

        // Stays null for no arguments or an empty list, so getMethod looks for a no-argument
        // method.
        Class<?>[] paramTypes = null;

        if (methodArgs != null) {
            int len = methodArgs.length;
            if (len > 0) {
                paramTypes = new Class<?>[len];

                for (int i = 0; i < len; i++) {
                    paramTypes[i] = getParamType(methodArgs[i]);
                }
            }
        }

        try {
            Method method = targetObj.getClass().getMethod(methodName,
                    paramTypes);
            JavascriptInterface annotation =
                    method.getAnnotation(JavascriptInterface.class);
            if (annotation == null) {
                respondWithValue(result, shouldCallback, null);
                return true;
            }

            Object value = method.invoke(targetObj, methodArgs);

            String returnValue;
            // A null result is sent as an empty string. This path always confirms, whatever
            // shouldCallback is.
            if (value != null && value.getClass() != Void.TYPE) {
                returnValue = value.toString();
            } else {
                returnValue = "";
            }
            result.confirm(returnValue);
        } catch (NoSuchMethodException e) {
            respondWithValue(result, shouldCallback, null);
        } catch (NullPointerException e) {
            respondWithValue(result, shouldCallback, null);
        } catch (IllegalArgumentException e) {
            respondWithValue(result, shouldCallback, null);
        } catch (IllegalAccessException e) {
            respondWithValue(result, shouldCallback, null);
        } catch (InvocationTargetException e) {
            respondWithValue(result, shouldCallback, null);
        }

        return true;
    }

    private boolean handleAppClientPrompt(String url, String message,
            String defaultValue, JsPromptResult result) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }

        String scheme = "appclient:";
        // Prompts without this prefix return false, so the caller can apply normal prompt
        // handling.
        if (message.startsWith(scheme)) {
            String sub = message.substring(scheme.length());
            try {
                JSONObject json = new JSONObject(sub);
                String interfaceName = json.getString("obj");
                // func may be missing, giving null; together with absent args this reaches the
                // presence check.
                String func = json.optString("func", null);

                Object[] args = null;
                JSONArray argsArray = json.optJSONArray("args");
                if (argsArray != null) {
                    int len = argsArray.length();
                    args = new Object[len];

                    for (int i = 0; i < len; i++) {
                        // get returns the parsed JSON types, such as Integer, Boolean or String,
                        // which getParamType then maps.
                        args[i] = argsArray.get(i);
                    }

                    dispatchCall(interfaceName, func, args, len);
                }

                return invokeMethod(result, true, interfaceName, func, args);
            } catch (JSONException e) {
                // Bad JSON or a missing "obj" cancels the prompt but still returns true, so the
                // prompt counts as handled.
                result.cancel();
                return true;
            }
        }

        return false;
    }

    /**
     * injectInterfaces
     * 
     * @param extraCode String
     */
    public void injectInterfaces(final String extraCode) {
        Iterator<String> it = javaObjects.keySet().iterator();
        StringBuilder sb = new StringBuilder();
        // All stubs and then extraCode run inside one immediately invoked function.
        sb.append("(function JsAddJavascriptInterface_(){");
        try {
            // If reflection fails midway, the loop stops, but the stubs already built and
            // extraCode are still run.
            while (it.hasNext()) {
                String interfaceName = it.next();
                Object object = javaObjects.get(interfaceName);
                appendJsInterface(sb, object, interfaceName);
            }
        } catch (NoClassDefFoundError e) {
        } catch (Exception e) {
        }
        sb.append(extraCode).append("}").append(")()");
        executeJs(sb.toString());
    }

    /**
     * onConsoleMessage
     * 
     * @param consoleMessage ConsoleMessage
     * @return boolean
     */
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        String message = consoleMessage.message();
        String scheme = "app_init:";
        // The page signals readiness by logging a message with this prefix, which triggers a fresh
        // injection.
        if (message != null && message.startsWith(scheme)) {
            injectInterfaces("");
            return true;
        }
        return false;
    }

    /**
     * onJsPrompt
     * 
     * @param view WebView
     * @param url String
     * @param message String
     * @param defaultValue String
     * @param result JsPromptResult
     * @return boolean
     */
    public boolean onJsPrompt(final WebView view, final String url,
            final String message, final String defaultValue,
            final JsPromptResult result) {

        // Only views that implement the marker interface are bridged; all others return false.
        return view instanceof JsInjectableView
                && handleAppClientPrompt(url, message, defaultValue, result);
    }

    /**
     * addJavascriptInterface
     * 
     * @param object Object
     * @param interfaceName String
     */
    public void addJavascriptInterface(final Object object,
            final String interfaceName) {
        javaObjects.put(interfaceName, object);
    }

    /**
     * Marker type with no members; implementing it opts a view into prompt handling.
     */
    public interface JsInjectableView {
    }
}

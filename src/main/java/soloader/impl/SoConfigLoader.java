/*
 * Resolves download info for so libraries by name from two sources that fill one shared map. The
 * first is a JSON config in the app's assets, filtered by the device's primary ABI; the second is
 * a list fetched over HTTP from a configured url. loadFromAssets runs first and at most once.
 * fetchInfos then answers from the map and calls the server only when some requested name is
 * missing. Progress and errors go to SoLoadCallback with phase 1 for assets and phase 2 for the
 * server.
 */
package soloader.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import soloader.impl.SoLoader.SoFile;

/**
 * 获取从服务端下发的库的下载地址的加载器。
 */
class SoConfigLoader {

    private String configUrl;
    private String assetName;
    /**
     * Set by the first loadFromAssets call that has an asset name, before parsing, so every later
     * call returns at once whatever that parse produced.
     */
    private boolean loaded;

    /**
     * key: {@link SoUrlInfo#getName()}
     */
    private Map<String, SoUrlInfo> infos = new HashMap<>();
    private NetworkClient http;
    private Context appContext;

    public SoConfigLoader(Context context) {

        this.http = new NetworkClient();
        this.appContext = context.getApplicationContext();
    }

    /**
     * 解析服务端返回的so下载地址列表：error_no、result.data[name, url, md5]。
     */
    private List<SoUrlInfo> parseRemoteList(String respJson, SoLoadCallback callback) throws JSONException {

        List<SoUrlInfo> result = new ArrayList<>();
        JSONObject root = new JSONObject(respJson);
        // optInt yields 0 when "error_no" is absent, so a response without it is treated as
        // success.
        int errorNo = root.optInt("error_no");
        if (errorNo != 0) {
            callback.onMessage(2, "网络返回错误码不为0");
            return result;
        }

        JSONObject resultObject = root.optJSONObject("result");
        if (resultObject == null) {
            callback.onMessage(2, "网络返回结果为空");
            return result;
        }

        JSONArray data = resultObject.optJSONArray("data");
        if (data == null || data.length() == 0) {
            callback.onMessage(2, "网络返回数据为空");
            return result;
        }

        int len = data.length();
        for (int i = 0; i < len; i++) {

            JSONObject object = data.optJSONObject(i);
            SoUrlInfo info = new SoUrlInfo();

            // Every remote entry is stored in the shared map and replaces an assets entry of the
            // same name, with fromAbi false. Missing fields become "" through optString.
            String key = object.optString("name");
            info.setName(key);
            info.setUrl(object.optString("url"));
            info.setMd5(object.optString("md5"));
            info.fromAbi = false;

            result.add(info);
            infos.put(key, info);
        }

        return result;
    }

    /**
     * 解析Assets中的配置：以so名称为key，值为包含abi、url、md5的数组，只取当前ABI的项。
     */
    private void parseAbiConfig(String configJson, SoLoadCallback callback) throws JSONException {

        if (TextUtils.isEmpty(configJson)) {
            callback.onMessage(1, "配置数据为空");
            return;
        }

        // Expected shape: each key is a so name mapping to an array of objects with abi, url and
        // md5. For example, {"foo":[{"abi":"arm64-v8a",...},{"abi":"armeabi-v7a",...}]} keeps only
        // the object whose abi equals Build.CPU_ABI.
        JSONObject root = new JSONObject(configJson);
        Iterator<String> keyIterator = root.keys();
        if (keyIterator == null) {
            callback.onMessage(1, "配置JSON数据KEY为空");
            return;
        }

        String abi = Build.CPU_ABI;
        while (keyIterator.hasNext()) {

            String key = keyIterator.next();
            JSONArray urls = root.optJSONArray(key);
            for (int i = 0; i < urls.length(); ++i) {
                JSONObject object = urls.optJSONObject(i);
                if (!TextUtils.equals(object.optString("abi"), abi)) {
                    continue;
                }

                SoUrlInfo info = new SoUrlInfo();
                info.setUrl(object.optString("url"));
                info.setMd5(object.optString("md5"));
                info.setName(key);
                info.fromAbi = true;

                // If several objects carry the current ABI, the last one wins because each put
                // replaces the previous entry.
                infos.put(key, info);
            }
        }

        // Reports the size of the whole map, which also counts entries stored before this parse.
        callback.onUrlsLoaded(1, infos.size());
    }

    /**
     * True only when neither source is configured; SoLoader then ends a load with INVALID_PATH.
     */
    boolean hasNoSource() {
        return TextUtils.isEmpty(assetName) && TextUtils.isEmpty(configUrl);
    }

    /**
     * Synchronized on this loader like fetchInfos, so the map is not filled by one of them while
     * the other reads it.
     */
    synchronized void loadFromAssets(SoLoadCallback callback) {

        if (TextUtils.isEmpty(this.assetName)) {
            return;
        }

        if (loaded) {
            return;
        } else {
            loaded = true;
        }

        String errMsg;
        try {
            callback.onUrlsLoadStart(1);
            // readStream closes the asset stream in every case, and any read failure reaches the
            // IOException branch here.
            parseAbiConfig(readStream(appContext.getAssets().open(assetName)), callback);
            return;

        } catch (JSONException e) {
            errMsg = "从Assets中获取So配置文件JSON出错";
            if (DebugConfig.debug) {
                e.printStackTrace();
                Log.e("SoLoader", "从Assets中获取So配置文件失败");
            }

        } catch (IOException e) {
            if (DebugConfig.debug) {
                e.printStackTrace();
                Log.e("SoLoader", "从Assets中获取So配置文件失败");
            }
            errMsg = "从Assets中获取So配置文件IO出错";
        }

        callback.onMessage(1, errMsg);
    }

    /**
     * 只有来自Assets中ABI配置的信息才返回MD5，否则返回{@code null}。
     */
    String getFileMd5(SoFile file) {

        if (file == null) {
            return null;
        }

        // Lookup uses the exact name, so "foo" and "libfoo.so" are different keys.
        SoUrlInfo info = infos.get(file.getName());
        if (info == null) {
            return null;
        }

        String md5 = null;
        if (info.fromAbi) {
            md5 = info.getMd5();
        }
        return md5;
    }

    /**
     * The result holds the cached entries for requested names. When any name is unknown, it also
     * holds every entry the server returned, including names nobody asked for, so callers must
     * match by name. Only cached hits are returned when no url is set (debug builds throw instead)
     * or when the request or JSON fails.
     */
    public synchronized List<SoUrlInfo> fetchInfos(Collection<SoFile> needFiles, final SoLoadCallback callback) {

        List<SoUrlInfo> result = new ArrayList<>();
        List<SoFile> unknownFiles = new ArrayList<>();

        for (SoFile file : needFiles) {
            SoUrlInfo info = this.infos.get(file.getName());
            if (info == null) {
                unknownFiles.add(file);
                continue;
            }

            result.add(info);
        }

        // 全部在本地东西列表中是已经缓存了，我们根据当前信息去下载
        if (unknownFiles.isEmpty()) {
            return result;
        }

        if (TextUtils.isEmpty(this.configUrl)) {
            if (DebugConfig.debug) {
                throw new RuntimeException("未找到您要下载的so的下载地址信息，请确实是否在Assets中配置相关信息或者配置服务端url地址");
            }
            return result;
        }

        String errMsg = null;
        try {
            callback.onUrlsLoadStart(2);
            // readStream consumes and closes the response stream. A null stream becomes "", which
            // new JSONObject rejects, so that case lands in the JSONException branch.
            List<SoUrlInfo> remoteUrlInfos = parseRemoteList(
                    readStream(http.request(configUrl)), callback);
            // onUrlsLoaded fires only for a non-empty list; an error code or empty data was
            // already reported through onMessage by parseRemoteList.
            if (remoteUrlInfos.size() > 0) {
                callback.onUrlsLoaded(2, remoteUrlInfos.size());
            }

            result.addAll(remoteUrlInfos);
            return result;

        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "加载so下载地址的网络请求出错";

        } catch (JSONException e) {
            e.printStackTrace();
            errMsg = "加载so下载地址的网络请求返回的json数据出错";
        }

        callback.onMessage(2, errMsg);
        return result;
    }

    /**
     * 读取字符串。
     *
     * @param inStream 输入流
     * @return 读取到String
     */
    public String readStream(InputStream inStream) throws IOException {

        byte[] buffer;
        ByteArrayOutputStream outputStream = null;
        try {

            outputStream = new ByteArrayOutputStream();
            buffer = new byte[512];

            // A null stream yields an empty string rather than an exception.
            if (inStream == null) {
                if (DebugConfig.debug) {
                    Log.e("SoLoader", "请求下载url失败");
                }
                return "";
            }

            int length;
            while ((length = inStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            // Decodes the whole body as UTF-8 only after the stream ends, so the full response is
            // held in memory.
            String responseString = outputStream.toString("utf-8");
            if (DebugConfig.debug) {
                Log.i("SoLoader", "responseString:" + responseString);
            }

            return responseString;

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a read IOException, is printed and then rethrown as a plain
            // IOException; the finally block still closes both streams.
            throw new IOException();

        } finally {

            if (outputStream != null) {
                outputStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    /**
     * Name, url and expected MD5 of one library, plus whether the entry came from the assets ABI
     * config.
     */
    public static class SoUrlInfo {

        private String name;
        private String url;
        private String md5;

        // true表示来自Assets中按ABI的配置，false表示来自服务端
        boolean fromAbi;

        public String getMd5() {
            return md5;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}

/*
 * Fetches weather data for a city id off the UI thread. The constructor stores the id, and
 * doInBackground passes it to sendGetRequest, which issues an HTTP GET, reads the body and parses
 * it into a WeatherInfo. The body is only logged: doInBackground returns an empty string, and the
 * progress and post-execute callbacks do nothing.
 */
package com.garvefen.hp.app.main.data;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.garvefen.hp.http.bean.response.WeatherInfo;
import com.garvefen.hp.logger.XJKLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class WeatherTask extends AsyncTask<String, Void, String> {
    /**
     * Holds the city id given to the constructor; doInBackground reads this field, so the
     * arguments passed to execute are ignored.
     */
    String content;

    public WeatherTask(String url) {
        this.content = url;
    }

    /**
     * Runs on a background thread, which keeps the blocking network call in sendGetRequest off the
     * UI thread.
     */
    @Override
    protected String doInBackground(String... arg0) {
        sendGetRequest(content);
        return "";
    }

    @Override
    protected void onProgressUpdate(Void... values) {//onProgressUpdate方法用于更新进度信息
    }

    @Override
    protected void onPostExecute(String result) {//onPostExecute方法用于在执行完后台任务后更新UI,显示结果
    }

    public String sendGetRequest(String cityid) {
        // The id is appended to the query without URL encoding, so it must already be valid inside
        // a query string.
        String url ="http://api.help.bj.cn/apis/weather2d/?id="+cityid;
        HttpURLConnection connection = null;
        try {
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            connection = (HttpURLConnection) realUrl.openConnection();
            // Bounds only the connect phase, at 5000 ms; reading the body uses the connection's
            // default read timeout.
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            // getResponseCode sends the request and blocks until the status line arrives, and only
            // 200 counts as success.
            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                XJKLog.i("PostGetUtil", "get请求成功");
                InputStream getStrem = connection.getInputStream();
                StringBuilder getResponse = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(getStrem));
                String line = null;
                // readLine strips line terminators, so the lines are joined with no separators,
                // which JSON parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    // 写入string
                    getResponse.append(line);
                }
                System.out.println("输出"+getResponse.toString());
                Gson gson = new Gson();
                WeatherInfo weatherInfo = gson.fromJson(getResponse.toString(), WeatherInfo.class);
                String string = getResponse.toString();
                // Decoding also turns '+' into spaces, and it throws IllegalArgumentException on a
                // malformed percent sequence, which the catch below absorbs.
                String utf8_decode = URLDecoder.decode(string, "UTF-8");
                XJKLog.i("PostGetUtil",utf8_decode);
                getStrem.close();
            } else {
                new String("{" + "\"status\": \"0\"," + "\"city\": \"曲靖市\"," + "\"aqi\": \"22\"," + "\"pm25\": \"23\"," + "\"temp\": \"21~16℃\"," + "\""
                        + "weather" + "\": \"阴\"," +
                        "\"wind\": \"微风<3级\"," + "\"weatherimg\": \"//www.help.bj.cn/weather/img/name/yin.png\"," + "\"tomorrow\": {" + "\""
                        + "temp" + "\": \"21~16℃\"," + "\"weather\": \"中雨\"," +
                        "\"wind\": \"微风<3级\"," + "\"weatherimg\": \"//www.help.bj.cn/weather/img/name/zhongyu.png\"}}");
                XJKLog.i("PostGetUtil", "get请求失败");
            }
        } catch (Exception e) {
            // Network, Gson parse and decode errors are all printed here and not rethrown, so the
            // method falls through to return null.
            e.printStackTrace();
        } finally {
            connection.disconnect();// 关闭远程连接
        }

        return null;
    }
}

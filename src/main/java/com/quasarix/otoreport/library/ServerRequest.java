/*
 * Sends the change-PIN form to setting.serverUrl as a URL-encoded POST and parses the whole reply
 * body as one JSON object. Any exception is printed and turned into a null return, so callers must
 * check for null. This covers network failure, an HTTP error status, and an empty or non-JSON
 * reply.
 */
package com.quasarix.otoreport.library;

import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class ServerRequest {

    public ServerRequest(Context context) {
    }

    public JSONObject changePin(String idmem, String regId, String oldPin, String newPin, String confirmPin) {
        String[][] form = {{"idmem", idmem}, {"regid", regId}, {"pinlama", oldPin}, {"pinbaru", newPin}, {"ulangpinbaru", confirmPin}};
        try {
            StringBuilder body = new StringBuilder();
            for (String[] field : form) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null field is sent as empty text. URLEncoder turns a space into '+', so "12
                // 34" goes out as pinlama=12+34.
                body.append(field[0]).append('=').append(URLEncoder.encode(field[1] == null ? "" : field[1], "UTF-8"));
            }
            // serverUrl is static and is filled by constructing setting or by direct assignment.
            // If it is still null, new URL throws, and the catch returns null.
            HttpURLConnection connection = (HttpURLConnection) new URL(setting.serverUrl).openConnection();
            // Bounds only the time to connect, at 3000 ms.
            connection.setConnectTimeout(3000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // The \A delimiter makes the whole stream one token. An empty body makes next() throw,
            // so the method returns null.
            Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(reply.next());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Sends an input stream as one multipart/form-data POST and passes progress and outcome strings to
 * an optional listener. uploadStream stores the stream and takes its available() count as the
 * total size, then runs upload on the calling thread; run does nothing, so uploads happen only
 * through uploadStream. Every failure is caught and turned into a listener message instead of
 * being thrown.
 */
package com.rentalix.gops.coolsense.OTA_Update;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class HttpFileUploader implements Runnable {

    private URL url;

    InputStream inputStream = null;
    String title;
    String description;
    private ProgressListener listener = null;
    /**
     * The divisor for the upload percentage; it is set only by uploadStream.
     */
    private int totalSize = 0;

    /**
     * A malformed URL is only logged and leaves url null; upload then fails on openConnection and
     * reports "Error".
     */
    public HttpFileUploader(ProgressListener listener, String urlString, String title, String description) {
        try {
            this.listener = listener;
            this.url = new URL(urlString);
            this.title = title;
            this.description = description;
        } catch (Exception ex) {
            Log.i("HttpFileUpload", "URL Malformatted");
        }
    }

    public interface ProgressListener {
        void onProgress(String status);
    }

    private void upload() {
        try {
            Log.e("fSnd", "Starting Http File Sending to URL");

            // Open a HTTP connection to the URL
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Allow Outputs
            conn.setDoOutput(true);

            // Use a post method.
            conn.setRequestMethod("POST");

            // Only the connect step has a timeout here; no read timeout is set.
            conn.setConnectTimeout(5000);

            conn.setRequestProperty("Connection", "Keep-Alive");

            // The same boundary opens the part and, with a trailing "--", closes the body, so both
            // writes must change together.
            String boundary = "*****";

            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos;

            try {
                // The connection is made when the output stream is requested, so an unreachable
                // host reports "Connection Fail" here and nothing more is sent.
                dos = new DataOutputStream(conn.getOutputStream());
            } catch (Exception e) {
                Log.d("", "DOS Error");
                if (listener != null) listener.onProgress("Connection Fail");
                return;
            }

            dos.writeBytes("--" + boundary + "\r\n");
            // The field name and filename are fixed, and title and description are never written
            // into the request.
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";"
                                   + "filename=\"" + "abc.bin" + "\""
                                   + "\r\n");
            dos.writeBytes("Content-Type: application/octet-stream" + "\r\n");
            dos.writeBytes("\r\n");

            Log.e("fSnd", "Headers are written");

            if (listener != null) listener.onProgress("Start");

            int bytesRead, bytesAvailable, bufferSize;

            bytesAvailable = inputStream.available();

            // Reads in chunks of at most 1024 bytes; with 300 bytes available the buffer is 300
            // bytes.
            bufferSize = Math.min(bytesAvailable, 1024);

            byte[] buffer = new byte[bufferSize];
            int sentSize = 0;
            int completedPercentage = 0;

            // read file and write it into form...
            bytesRead = inputStream.read(buffer, 0, bufferSize);

            while (bytesRead != -1) {
                dos.write(buffer, 0, bytesRead);
                dos.flush();

                sentSize += bytesRead;
                // Multiplies before dividing so int division does not drop the result to 0; 1024
                // of 4096 bytes sent gives 25.
                completedPercentage = 100 * sentSize / totalSize;
                Log.e("File upload percentage", String.valueOf(completedPercentage));
                if (listener != null) listener.onProgress("Uploading " + completedPercentage + "%...");
                bytesRead = inputStream.read(buffer, 0, bufferSize);
            }
            Log.e("File upload", "DONE");
            // send multipart form data necesssary after file data...
            dos.writeBytes("\r\n");
            // The closing boundary must come after the data; without it the body does not end as
            // multipart requires.
            dos.writeBytes("--" + boundary + "--"
                                   + "\r\n");

            inputStream.close();

            dos.flush();

            Log.e("fSnd", "File Sent, Response: ");
            if (listener != null) listener.onProgress("File Sent!");

            // Read the server response
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                response.append(line);
                Log.e("Server Response", line);
            }
            in.close();
            String res = response.toString();
            if (listener != null) {
                // The device's success text becomes the "Update Success" token that the dialog
                // looks for; any other reply body is passed on unchanged.
                if (res.contains("Update Success! Rebooting...")) {
                    listener.onProgress("Update Success");
                } else {
                    listener.onProgress(res);
                }
            }

            // close streams
            dos.close();
            conn.disconnect();

        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException, so it must be caught before the IOException
            // clause to get its own message.
            Log.e("fSnd", "URL error: " + e.getMessage(), e);
            if (listener != null) listener.onProgress("URL Error");
        } catch (IOException e) {
            Log.e("fSnd", "IO error: " + e.getMessage(), e);
            if (listener != null) listener.onProgress("IO Error");
        } catch(Exception ex) {
            if (listener != null) listener.onProgress("Error");
        }
    }

    public void uploadStream(InputStream inputStream) {
        this.inputStream = inputStream;
        try {
            // For a ByteArrayInputStream, available() is the whole remaining length, which becomes
            // the total for the percentages.
            totalSize = inputStream.available();
            Log.e("File total size", "" + totalSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.upload();
    }

    @Override
    public void run() {
    }

}

/*
 * Uploads a short byte stream to a loopback server and checks the reported progress. It also
 * checks that the body is multipart form data with the stream as the "uploadedfile" part.
 */
package com.rentalix.gops.coolsense.OTA_Update;

import com.rentalix.gops.coolsense.LoopbackHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpFileUploaderTest {

    @Test
    public void uploadsTheStreamAsMultipartAndReadsTheReply() throws Exception {
        LoopbackHttp http = new LoopbackHttp("/up", 200, "Update Success! Rebooting...");
        try {
            List<String> progress = new ArrayList<>();
            byte[] firmware = "firmware-bytes-0123456789".getBytes();
            new HttpFileUploader(progress::add, http.base() + "/up", "t", "d")
                    .uploadStream(new ByteArrayInputStream(firmware));

            // For the reply "Update Success! Rebooting...", the last progress message must be
            // exactly "Update Success".
            assertEquals("Update Success", progress.get(progress.size() - 1));
            // ISO-8859-1 maps every byte to one char, so the raw body can be searched as text.
            String body = new String(http.lastBody, "ISO-8859-1");
            assertTrue(http.lastContentType.startsWith("multipart/form-data"));
            // The part's content must sit between the blank line that ends its headers and the
            // next boundary line.
            assertTrue(body, body.contains("name=\"uploadedfile\"") && body.contains("\r\n\r\nfirmware-bytes-0123456789\r\n--"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            http.server.stop(0);
        }
    }
}

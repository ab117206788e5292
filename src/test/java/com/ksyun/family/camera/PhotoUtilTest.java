/*
 * Checks that PhotoUtil.getExifRotation turns the EXIF orientation tag into degrees, and returns 0
 * when the picture needs no pure turn or cannot be read. Each case writes a fresh 16x8 JPEG with
 * ImageIO, stamps the tag through ExifInterface where one is given, and reads the angle back.
 */
package com.ksyun.family.camera;

import static org.junit.Assert.assertEquals;

import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoUtilTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** EXIF 6/3/8 are the pure turns; normal, flipped, missing, unreadable and non-JPEG give 0. */
    @Test
    public void exifOrientationToDegrees() throws Exception {
        // Each pair holds the tag value to write and the expected degrees as text; null means no
        // tag is written at all.
        String[][] cases = {{"6", "90"}, {"3", "180"}, {"8", "270"}, {"1", "0"}, {"2", "0"}, {"7", "0"}, {null, "0"}};
        for (String[] c : cases) {
            // A new file for each case keeps one case's tag from carrying over to the next.
            File jpeg = tmp.newFile();
            ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            if (c[0] != null) {
                ExifInterface exif = new ExifInterface(jpeg.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, c[0]);
                exif.saveAttributes();
            }
            assertEquals("orientation " + c[0], Integer.parseInt(c[1]), PhotoUtil.getExifRotation(jpeg.getPath()));
        }
        // This path is never created, which covers the missing-file case.
        assertEquals(0, PhotoUtil.getExifRotation(new File(tmp.getRoot(), "gone.jpg").getPath()));
        File text = tmp.newFile();
        Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        assertEquals(0, PhotoUtil.getExifRotation(text.getPath()));
    }
}

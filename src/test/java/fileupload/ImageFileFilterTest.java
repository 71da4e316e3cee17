/*
 * Checks ImageFileFilter on names in a temporary folder: .bmp, .gif, .jpg and .png pass in any
 * letter case, while other extensions, a bare or dot-only name, a trailing dot and null fail, and
 * a directory passes until showDirectory(false).
 */
package fileupload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageFileFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void acceptsImagesInAnyCaseAndDirectoriesWhenShown() throws Exception {
        ImageFileFilter filter = new ImageFileFilter();
        for (String sName : new String[]{"a.bmp", "b.GIF", "c.Jpg", "d.png", "e.f.png"}) {
            assertTrue(sName, filter.accept(new File(folder.getRoot(), sName)));
        }
        for (String sName : new String[]{"a.jpeg", "b.txt", "png", ".png", "c.", "d.png.txt"}) {
            assertFalse(sName, filter.accept(new File(folder.getRoot(), sName)));
        }
        assertFalse(filter.accept(null));

        // The folder is named like an image, so only its being a directory decides the result.
        File directory = folder.newFolder("pictures.png");
        assertTrue(filter.accept(directory));
        filter.showDirectory(false);
        assertFalse(filter.accept(directory));
    }
}

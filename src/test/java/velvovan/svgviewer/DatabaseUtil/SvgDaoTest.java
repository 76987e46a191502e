/*
 * Checks that createImageList replaces the whole stored list, and that a new SvgDao on the same
 * context reads back what an earlier, closed one wrote, null fields included.
 */
package velvovan.svgviewer.DatabaseUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import velvovan.svgviewer.model.SvgFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SvgDaoTest {

    @Test
    public void storedListReplacesTheOldOneAndOutlivesTheInstance() {
        Context context = RuntimeEnvironment.getApplication();
        SvgDao svgDao = new SvgDao(context);
        // The seeded entry is removed again below, so the final list holds only the two added
        // files.
        svgDao.createImageList(List.of(new SvgFile("old", Uri.parse("file:///old.svg"), null, new Date())));

        List<SvgFile> recentFiles = svgDao.getRecentFiles().blockingFirst();
        SvgFile noId = new SvgFile();
        noId.setOriginalUri(Uri.parse("file:///b.svg"));
        recentFiles.add(new SvgFile("file:///a.svg", Uri.parse("file:///a.svg"), null, new Date(1000)));
        recentFiles.add(noId);
        recentFiles.remove(0);
        svgDao.createImageList(recentFiles);
        svgDao.close();

        List<SvgFile> stored = new SvgDao(context).getRecentFiles().blockingFirst();
        // List equality goes through SvgFile.equals, which looks at URIs only, so the id and date
        // checks below are needed.
        assertEquals(new ArrayList<>(recentFiles), stored);
        assertEquals("file:///a.svg", stored.get(0).getId());
        assertEquals(new Date(1000), stored.get(0).getCreatedAt());
        assertNull(stored.get(1).getId());
        assertNull(stored.get(1).getCreatedAt());
    }
}
